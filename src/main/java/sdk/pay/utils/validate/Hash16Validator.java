package sdk.pay.utils.validate;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 描述 ： 16位小写数字和字母<br>
 */
public final class Hash16Validator {

    private static final Pattern pattern = Pattern.compile("[a-z0-9]{16}");

    /**
     * 描述 ： 验证16位小写字母加数字
     *
     * @param s 待验证
     * @return true 匹配
     */
    public static boolean isHash16(CharSequence s) {
        return !TextUtils.isEmpty(s) && pattern.matcher(s).matches();
    }

}
