/* Replacement for xUtils' database exception (org.xutils.ex.DbException). */
package org.xutils.ex;

public class DbException extends Exception {
    public DbException(Throwable cause) {
        super(cause);
    }
}
