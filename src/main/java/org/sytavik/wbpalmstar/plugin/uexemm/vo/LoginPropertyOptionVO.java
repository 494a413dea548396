/*
 * Wraps the option object. toJson returns the same instance, so any change a caller makes to it is
 * seen here too.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

import org.json.JSONObject;

/**
 * 获取登录属性时页面传入的选项，原样作为表单提交
 */
public class LoginPropertyOptionVO {
    private JSONObject option;

    public LoginPropertyOptionVO(JSONObject option) {
        this.option = option;
    }

    public JSONObject toJson() {
        return option;
    }
}
