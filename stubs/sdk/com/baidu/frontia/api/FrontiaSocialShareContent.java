// Stand-in for Baidu Frontia's FrontiaSocialShareContent (social share SDK): the app only creates one.
package com.baidu.frontia.api;

public class FrontiaSocialShareContent {
}
