package sdk.pay.utils.validate;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 描述 ： 8到10位的数字<br>
 */
public class DigitsValidator {

    private static final Pattern pattern = Pattern.compile("[0-9]{8,10}");

    /**
     * 描述 ： 验证数字8-10位
     *
     * @param s 待验证
     * @return true 匹配
     */
    public static boolean isDigits(CharSequence s) {
        return !TextUtils.isEmpty(s) && pattern.matcher(s).matches();
    }

}
