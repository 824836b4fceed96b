/*
 * Builds a string of len characters, each drawn at random from the ten digits and 26 uppercase
 * letters; a len of zero or less yields an empty string.
 */
package com.hz.iriszhao.nxtool;

import java.util.Random;

public class StringUtils {

    static String randomString(int len) {
        StringBuilder sb = new StringBuilder();
        String letters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";//生成随机数的范围字母+数字
        Random random = new Random();
        for (int i = 0; i < len; i++) {
            sb.append(letters.charAt(random.nextInt(letters.length())));//从上面的range中随机取len个字符并拼接起来
        }
        return sb.toString();
    }

}
