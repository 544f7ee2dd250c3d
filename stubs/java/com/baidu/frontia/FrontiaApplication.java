/*
 * Stand-in for the Baidu frontia SDK's FrontiaApplication (not on any Maven repository): the
 * app's Application class extends it; here it is a plain android.app.Application.
 */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {

}
