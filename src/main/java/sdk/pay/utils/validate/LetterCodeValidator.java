package sdk.pay.utils.validate;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 描述 ： 3位小写字母<br>
 */
public final class LetterCodeValidator {

    private static final Pattern pattern = Pattern.compile("[a-z]{3}");

    /**
     * 描述 ： 验证3位小写字母
     *
     * @param s 待验证
     * @return true 匹配
     */
    public static boolean isLetterCode(CharSequence s) {
        return !TextUtils.isEmpty(s) && pattern.matcher(s).matches();
    }

}
