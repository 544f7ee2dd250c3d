/*
 * Stand-in for the old Umeng share SDK's SocializeEntity (not on any Maven repository): handed to
 * the post listener, which does not read it.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {

}
