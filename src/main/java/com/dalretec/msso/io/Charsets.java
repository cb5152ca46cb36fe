package com.dalretec.msso.io;

import java.nio.charset.Charset;

public class Charsets {
    public static final Charset ASCII = Charset.forName("US-ASCII");
    public static final Charset UTF8 = Charset.forName("UTF-8");
}
