/*
 * Empty FileProvider subclass that adds no behaviour of its own.
 */
package com.hz.iriszhao.nxtool;

import android.support.v4.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
