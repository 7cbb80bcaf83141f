/*
 * Holds fixed int identifiers as public static final constants, one series per letter, with no
 * methods or state. Each name is a letter plus an optional digit suffix, and within each suffix
 * band the values rise one per letter, with the lowercase band placed just before the uppercase
 * one. These are compile-time constants, so Java inlines them into the code that uses them, and a
 * changed value here takes effect only where that code is recompiled.
 */
package app.resources;

/**
 * No two constants share a value, and nothing here checks for collisions, so keep values distinct
 * when adding or changing one.
 */
public final class StyleIds {
    /**
     * The uppercase base series styleA through styleZ runs without gaps from 2132083062 to
     * 2132083087, one step per letter, so styleB is styleA plus 1.
     */
    public static final int styleA = 2132083062;
    /**
     * The uppercase suffix-0 series runs from 2132083114 to 2132083139, so styleA0 follows
     * directly after styleLowerZ0 at 2132083113.
     */
    public static final int styleA0 = 2132083114;
    /**
     * The uppercase suffix-1 series spans 2132083166 to 2132083191, directly after styleLowerZ1 at
     * 2132083165.
     */
    public static final int styleA1 = 2132083166;
    /**
     * The uppercase suffix-2 series starts at 2132083218, right after styleLowerZ2 at 2132083217,
     * and has no gaps only through styleP2 at 2132083233.
     */
    public static final int styleA2 = 2132083218;
    public static final int styleB = 2132083063;
    public static final int styleB0 = 2132083115;
    public static final int styleB1 = 2132083167;
    public static final int styleB2 = 2132083219;
    public static final int styleC = 2132083064;
    public static final int styleC0 = 2132083116;
    public static final int styleC1 = 2132083168;
    public static final int styleC2 = 2132083220;
    public static final int styleD = 2132083065;
    public static final int styleD0 = 2132083117;
    public static final int styleD1 = 2132083169;
    public static final int styleD2 = 2132083221;
    public static final int styleE = 2132083066;
    public static final int styleE0 = 2132083118;
    public static final int styleE1 = 2132083170;
    public static final int styleE2 = 2132083222;
    public static final int styleF = 2132083067;
    public static final int styleF0 = 2132083119;
    public static final int styleF1 = 2132083171;
    public static final int styleF2 = 2132083223;
    public static final int styleG = 2132083068;
    public static final int styleG0 = 2132083120;
    public static final int styleG1 = 2132083172;
    public static final int styleG2 = 2132083224;
    public static final int styleH = 2132083069;
    public static final int styleH0 = 2132083121;
    public static final int styleH1 = 2132083173;
    public static final int styleH2 = 2132083225;
    public static final int styleI = 2132083070;
    public static final int styleI0 = 2132083122;
    public static final int styleI1 = 2132083174;
    public static final int styleI2 = 2132083226;
    public static final int styleJ = 2132083071;
    public static final int styleJ0 = 2132083123;
    public static final int styleJ1 = 2132083175;
    public static final int styleJ2 = 2132083227;
    public static final int styleK = 2132083072;
    public static final int styleK0 = 2132083124;
    public static final int styleK1 = 2132083176;
    public static final int styleK2 = 2132083228;
    public static final int styleL = 2132083073;
    public static final int styleL0 = 2132083125;
    public static final int styleL1 = 2132083177;
    public static final int styleL2 = 2132083229;
    public static final int styleM = 2132083074;
    public static final int styleM0 = 2132083126;
    public static final int styleM1 = 2132083178;
    public static final int styleM2 = 2132083230;
    /**
     * For example, styleN is styleA plus its letter offset of 13: 2132083062 + 13 = 2132083075.
     */
    public static final int styleN = 2132083075;
    /**
     * The same offset holds in the other gap-free bands, so styleN0 is 2132083114 + 13 =
     * 2132083127.
     */
    public static final int styleN0 = 2132083127;
    public static final int styleN1 = 2132083179;
    public static final int styleN2 = 2132083231;
    public static final int styleO = 2132083076;
    public static final int styleO0 = 2132083128;
    public static final int styleO1 = 2132083180;
    public static final int styleO2 = 2132083232;
    public static final int styleP = 2132083077;
    public static final int styleP0 = 2132083129;
    public static final int styleP1 = 2132083181;
    public static final int styleP2 = 2132083233;
    public static final int styleQ = 2132083078;
    public static final int styleQ0 = 2132083130;
    public static final int styleQ1 = 2132083182;
    /**
     * Here the suffix-2 series starts to skip values: styleQ2 sits 13 above styleP2's 2132083233.
     * The later suffix-2 values are spaced unevenly up to styleZ2, so from Q onward a suffix-2
     * value cannot be worked out from its letter.
     */
    public static final int styleQ2 = 2132083246;
    public static final int styleR = 2132083079;
    public static final int styleR0 = 2132083131;
    public static final int styleR1 = 2132083183;
    /**
     * The gap from styleQ2 is 15 (2132083261 minus 2132083246).
     */
    public static final int styleR2 = 2132083261;
    public static final int styleS = 2132083080;
    public static final int styleS0 = 2132083132;
    public static final int styleS1 = 2132083184;
    public static final int styleS2 = 2132083269;
    public static final int styleT = 2132083081;
    public static final int styleT0 = 2132083133;
    public static final int styleT1 = 2132083185;
    public static final int styleT2 = 2132083271;
    public static final int styleU = 2132083082;
    public static final int styleU0 = 2132083134;
    public static final int styleU1 = 2132083186;
    public static final int styleU2 = 2132083286;
    public static final int styleV = 2132083083;
    public static final int styleV0 = 2132083135;
    public static final int styleV1 = 2132083187;
    public static final int styleV2 = 2132083288;
    public static final int styleW = 2132083084;
    public static final int styleW0 = 2132083136;
    public static final int styleW1 = 2132083188;
    public static final int styleW2 = 2132083289;
    public static final int styleX = 2132083085;
    public static final int styleX0 = 2132083137;
    public static final int styleX1 = 2132083189;
    /**
     * This is the widest step so far in the suffix-2 series: 2132083371 is 82 above styleW2's
     * 2132083289.
     */
    public static final int styleX2 = 2132083371;
    public static final int styleY = 2132083086;
    public static final int styleY0 = 2132083138;
    public static final int styleY1 = 2132083190;
    public static final int styleY2 = 2132083443;
    public static final int styleZ = 2132083087;
    public static final int styleZ0 = 2132083139;
    public static final int styleZ1 = 2132083191;
    /**
     * styleZ2 at 2132083580 sits directly below styleLowerA3 at 2132083581.
     */
    public static final int styleZ2 = 2132083580;
    /**
     * The lowercase base series has gaps at its start: styleLowerA is 2132082963 and styleLowerB
     * is 2132082983, twenty apart. Only from styleLowerC at 2132083038 does it step by one, up to
     * styleLowerZ at 2132083061, which sits directly below styleA at 2132083062.
     */
    public static final int styleLowerA = 2132082963;
    /**
     * The lowercase suffix-0 series runs from 2132083088 to 2132083113, starting one above styleZ
     * at 2132083087.
     */
    public static final int styleLowerA0 = 2132083088;
    /**
     * The lowercase suffix-1 series runs from 2132083140 to 2132083165, starting one above styleZ0
     * at 2132083139.
     */
    public static final int styleLowerA1 = 2132083140;
    /**
     * The lowercase suffix-2 series runs from 2132083192 to 2132083217, starting one above styleZ1
     * at 2132083191.
     */
    public static final int styleLowerA2 = 2132083192;
    /**
     * Only the letters A and B have a suffix-3 member, and styleLowerA3 is the next value after
     * styleZ2.
     */
    public static final int styleLowerA3 = 2132083581;
    public static final int styleLowerB = 2132082983;
    public static final int styleLowerB0 = 2132083089;
    public static final int styleLowerB1 = 2132083141;
    public static final int styleLowerB2 = 2132083193;
    /**
     * At 2132083959, styleLowerB3 is the largest value in the class and stands apart from every
     * other series.
     */
    public static final int styleLowerB3 = 2132083959;
    /**
     * From C onward, each lowercase letter has only the base and the suffixes 0 to 2, the same set
     * as each uppercase letter.
     */
    public static final int styleLowerC = 2132083038;
    public static final int styleLowerC0 = 2132083090;
    public static final int styleLowerC1 = 2132083142;
    public static final int styleLowerC2 = 2132083194;
    public static final int styleLowerD = 2132083039;
    public static final int styleLowerD0 = 2132083091;
    public static final int styleLowerD1 = 2132083143;
    public static final int styleLowerD2 = 2132083195;
    public static final int styleLowerE = 2132083040;
    public static final int styleLowerE0 = 2132083092;
    public static final int styleLowerE1 = 2132083144;
    public static final int styleLowerE2 = 2132083196;
    public static final int styleLowerF = 2132083041;
    public static final int styleLowerF0 = 2132083093;
    public static final int styleLowerF1 = 2132083145;
    public static final int styleLowerF2 = 2132083197;
    public static final int styleLowerG = 2132083042;
    public static final int styleLowerG0 = 2132083094;
    public static final int styleLowerG1 = 2132083146;
    public static final int styleLowerG2 = 2132083198;
    public static final int styleLowerH = 2132083043;
    public static final int styleLowerH0 = 2132083095;
    public static final int styleLowerH1 = 2132083147;
    public static final int styleLowerH2 = 2132083199;
    public static final int styleLowerI = 2132083044;
    public static final int styleLowerI0 = 2132083096;
    public static final int styleLowerI1 = 2132083148;
    public static final int styleLowerI2 = 2132083200;
    public static final int styleLowerJ = 2132083045;
    public static final int styleLowerJ0 = 2132083097;
    public static final int styleLowerJ1 = 2132083149;
    public static final int styleLowerJ2 = 2132083201;
    public static final int styleLowerK = 2132083046;
    public static final int styleLowerK0 = 2132083098;
    public static final int styleLowerK1 = 2132083150;
    public static final int styleLowerK2 = 2132083202;
    public static final int styleLowerL = 2132083047;
    public static final int styleLowerL0 = 2132083099;
    public static final int styleLowerL1 = 2132083151;
    public static final int styleLowerL2 = 2132083203;
    public static final int styleLowerM = 2132083048;
    public static final int styleLowerM0 = 2132083100;
    public static final int styleLowerM1 = 2132083152;
    public static final int styleLowerM2 = 2132083204;
    /**
     * styleLowerN is styleLowerC's 2132083038 plus 11, its distance from C, which is where the
     * gap-free run begins: 2132083049.
     */
    public static final int styleLowerN = 2132083049;
    public static final int styleLowerN0 = 2132083101;
    public static final int styleLowerN1 = 2132083153;
    public static final int styleLowerN2 = 2132083205;
    public static final int styleLowerO = 2132083050;
    public static final int styleLowerO0 = 2132083102;
    public static final int styleLowerO1 = 2132083154;
    public static final int styleLowerO2 = 2132083206;
    public static final int styleLowerP = 2132083051;
    public static final int styleLowerP0 = 2132083103;
    public static final int styleLowerP1 = 2132083155;
    public static final int styleLowerP2 = 2132083207;
    public static final int styleLowerQ = 2132083052;
    public static final int styleLowerQ0 = 2132083104;
    public static final int styleLowerQ1 = 2132083156;
    public static final int styleLowerQ2 = 2132083208;
    public static final int styleLowerR = 2132083053;
    public static final int styleLowerR0 = 2132083105;
    public static final int styleLowerR1 = 2132083157;
    public static final int styleLowerR2 = 2132083209;
    public static final int styleLowerS = 2132083054;
    public static final int styleLowerS0 = 2132083106;
    public static final int styleLowerS1 = 2132083158;
    public static final int styleLowerS2 = 2132083210;
    public static final int styleLowerT = 2132083055;
    public static final int styleLowerT0 = 2132083107;
    public static final int styleLowerT1 = 2132083159;
    public static final int styleLowerT2 = 2132083211;
    public static final int styleLowerU = 2132083056;
    public static final int styleLowerU0 = 2132083108;
    public static final int styleLowerU1 = 2132083160;
    public static final int styleLowerU2 = 2132083212;
    public static final int styleLowerV = 2132083057;
    public static final int styleLowerV0 = 2132083109;
    public static final int styleLowerV1 = 2132083161;
    public static final int styleLowerV2 = 2132083213;
    public static final int styleLowerW = 2132083058;
    public static final int styleLowerW0 = 2132083110;
    public static final int styleLowerW1 = 2132083162;
    public static final int styleLowerW2 = 2132083214;
    public static final int styleLowerX = 2132083059;
    public static final int styleLowerX0 = 2132083111;
    public static final int styleLowerX1 = 2132083163;
    public static final int styleLowerX2 = 2132083215;
    public static final int styleLowerY = 2132083060;
    public static final int styleLowerY0 = 2132083112;
    public static final int styleLowerY1 = 2132083164;
    public static final int styleLowerY2 = 2132083216;
    public static final int styleLowerZ = 2132083061;
    public static final int styleLowerZ0 = 2132083113;
    public static final int styleLowerZ1 = 2132083165;
    /**
     * styleLowerZ2 ends the lowercase suffix-2 band at 2132083217, and the next value in numeric
     * order is styleA2.
     */
    public static final int styleLowerZ2 = 2132083217;

}
