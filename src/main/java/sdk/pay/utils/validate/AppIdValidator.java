package sdk.pay.utils.validate;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 描述 ： 4到10位的数字<br>
 */
public final class AppIdValidator {

    private static final Pattern pattern = Pattern.compile("[0-9]{4,10}");

    /**
     * 描述 ： 验证应用ID，4-10位数字
     *
     * @param s 待验证
     * @return true 匹配
     */
    public static boolean isAppId(CharSequence s) {
        return !TextUtils.isEmpty(s) && pattern.matcher(s).matches();
    }

}
