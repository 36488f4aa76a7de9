// Stand-in for the QQ open SDK's Constants class: the app only declares a field of this type and
// reads none of its members.
package com.tencent.connect.common;

public class Constants {
}
