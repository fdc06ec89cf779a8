/*
 * Holds fixed tables of integer ids as static int arrays, plus static int constants that name
 * positions inside those arrays. There are no methods, so code reads the fields directly and must
 * pair each position constant with the array whose name it extends. Every array lists its ids in
 * strictly ascending order, and every position constant counts into that order, so inserting or
 * removing an id shifts all later positions and the constants after it must be renumbered. Array
 * names carry the hexadecimal form of their leading one or two ids; for example, 16842804 is
 * 0x01010034. No field is final, so an assignment through any of them changes what every reader
 * sees.
 */
package app.resources;

// Attribute resource id arrays, each followed by the positions of its attributes within it.
public abstract class ResourceIds
{

    /**
     * Nine ids and no position constants; the name joins the hexadecimal forms of the first two
     * entries, 16842964 as 0x010100d4 and 16843919 as 0x0101048f.
     */
    public static int attrs_010100d4_0101048f[] = {
        16842964, 16843919, 16844096, 2130969051, 2130969084, 2130969406, 2130969407, 2130969408,
        2130969818
    };
    /**
     * No position constants follow this array, so any positional read needs a literal index; the
     * ids jump from 2130969810 to 2130969814, so position 2 holds 2130969814 rather than
     * 2130969811, and a position cannot be computed from an id.
     */
    public static int attrs_7f0404d1[] = {
        2130969809, 2130969810, 2130969814, 2130969815
    };
    /**
     * Three consecutive ids, 2130969401 to 2130969403, so here position equals the id minus
     * 2130969401; that shortcut holds only while the run stays unbroken.
     */
    public static int attrs_7f040339[] = {
        2130969401, 2130969402, 2130969403
    };
    /**
     * Twenty-eight ids with no position constants; 2130968649 and 2130968661 sit at positions 0
     * and 1 although they are twelve apart.
     */
    public static int attrs_7f040049[] = {
        2130968649, 2130968661, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676,
        2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685,
        2130968686, 2130968687, 2130968688, 2130969233, 2130969234, 2130969320, 2130969497, 2130969502,
        2130969586, 2130969588, 2130970067, 2130970068
    };
    /**
     * Sixteen ids, 16843065 first and fifteen larger ids after it; the constants that follow cover
     * positions 1 to 15, and none names position 0.
     */
    public static int attrs_01010139[] = {
        16843065, 2130969218, 2130969258, 2130969261, 2130969266, 2130969513, 2130969750, 2130969752,
        2130970027, 2130970030, 2130970047, 2130970077, 2130970083, 2130970085, 2130970086, 2130970087
    };
    /**
     * Each constant here equals the number in its own name, so
     * attrs_01010139[attrs_01010139_index1] is 2130969218 and index15 reaches 2130970087, the last
     * of the sixteen entries.
     */
    public static int attrs_01010139_index1 = 1;
    public static int attrs_01010139_index2 = 2;
    public static int attrs_01010139_index3 = 3;
    public static int attrs_01010139_index4 = 4;
    public static int attrs_01010139_index5 = 5;
    public static int attrs_01010139_index6 = 6;
    public static int attrs_01010139_index7 = 7;
    public static int attrs_01010139_index8 = 8;
    public static int attrs_01010139_index9 = 9;
    public static int attrs_01010139_index10 = 10;
    public static int attrs_01010139_index11 = 11;
    public static int attrs_01010139_index12 = 12;
    public static int attrs_01010139_index13 = 13;
    public static int attrs_01010139_index14 = 14;
    public static int attrs_01010139_index15 = 15;
    /**
     * Seventeen ids without position constants; 2130969051 sits at position 2 here but at position
     * 4 in the array named from 0x0101000e and 0x7f04005d, so the same id has no fixed position
     * across arrays.
     */
    public static int attrs_7f04002d[] = {
        2130968621, 2130968669, 2130969051, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122,
        2130969123, 2130969124, 2130969222, 2130969508, 2130969578, 2130969602, 2130969604, 2130969605,
        2130969676
    };
    /**
     * Five ids, 16843072 first and four larger ones after it; 2130969705 and 2130969716 at
     * positions 3 and 4 appear in many other arrays, each time at that array's own positions.
     */
    public static int attrs_01010140[] = {
        16843072, 2130968909, 2130969281, 2130969705, 2130969716
    };
    /**
     * The _len25 suffix matches the entry count, 25, and tells this array apart from
     * attrs_0101011f_01010120_len8, which opens with the same five ids 16843039, 16843040,
     * 16843840, 2130968669 and 2130968695 and then diverges at position 5 (2130968696 here,
     * 2130968954 there).
     */
    public static int attrs_0101011f_01010120_len25[] = {
        16843039, 16843040, 16843840, 2130968669, 2130968695, 2130968696, 2130968697, 2130968698,
        2130968699, 2130968700, 2130968702, 2130968703, 2130968704, 2130968705, 2130969194, 2130969435,
        2130969436, 2130969437, 2130969602, 2130969604, 2130969605, 2130969609, 2130969705, 2130969716,
        2130969749
    };
    /**
     * Has no initializer, so Java gives it the default 0, matching its name; the same holds for
     * every index0 constant in this class.
     */
    public static int attrs_0101011f_01010120_len25_index0;
    public static int attrs_0101011f_01010120_len25_index1 = 1;
    public static int attrs_0101011f_01010120_len25_index2 = 2;
    public static int attrs_0101011f_01010120_len25_index3 = 3;
    public static int attrs_0101011f_01010120_len25_index4 = 4;
    public static int attrs_0101011f_01010120_len25_index5 = 5;
    public static int attrs_0101011f_01010120_len25_index6 = 6;
    public static int attrs_0101011f_01010120_len25_index7 = 7;
    public static int attrs_0101011f_01010120_len25_index8 = 8;
    public static int attrs_0101011f_01010120_len25_index9 = 9;
    public static int attrs_0101011f_01010120_len25_index10 = 10;
    public static int attrs_0101011f_01010120_len25_index11 = 11;
    public static int attrs_0101011f_01010120_len25_index12 = 12;
    public static int attrs_0101011f_01010120_len25_index13 = 13;
    public static int attrs_0101011f_01010120_len25_index14 = 14;
    public static int attrs_0101011f_01010120_len25_index15 = 15;
    public static int attrs_0101011f_01010120_len25_index16 = 16;
    public static int attrs_0101011f_01010120_len25_index17 = 17;
    public static int attrs_0101011f_01010120_len25_index18 = 18;
    public static int attrs_0101011f_01010120_len25_index19 = 19;
    public static int attrs_0101011f_01010120_len25_index20 = 20;
    public static int attrs_0101011f_01010120_len25_index21 = 21;
    public static int attrs_0101011f_01010120_len25_index22 = 22;
    /**
     * Positions 0 to 22 and 24 have constants; no constant names position 23, where 2130969716
     * sits, while index24 reaches the last entry, 2130969749.
     */
    public static int attrs_0101011f_01010120_len25_index24 = 24;
    /**
     * Eleven consecutive ids from 2130968755 to 2130968765, yet only position 0 gets a named
     * constant below.
     */
    public static int attrs_7f0400b3[] = {
        2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762,
        2130968763, 2130968764, 2130968765
    };
    /**
     * Being 0, it selects 2130968755; the other ten positions can only be reached by a literal
     * index.
     */
    public static int attrs_7f0400b3_index0;
    /**
     * Forty-two ids: seven small ones from 16842804 to 16843237, followed by thirty-five large
     * ones starting at 2130968776.
     */
    public static int attrs_01010034_01010095[] = {
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968776,
        2130968777, 2130968781, 2130968782, 2130968785, 2130968786, 2130968787, 2130968789, 2130968790,
        2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968800, 2130968801, 2130968802,
        2130968804, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130968826,
        2130969070, 2130969219, 2130969237, 2130969243, 2130969678, 2130969705, 2130969716, 2130969758,
        2130969947, 2130969962
    };
    public static int attrs_01010034_01010095_index0;
    public static int attrs_01010034_01010095_index1 = 1;
    /**
     * No index2 constant exists, so the constants jump from 1 to 3 and position 2, holding
     * 16842904, goes unnamed; index3 selects 16842923.
     */
    public static int attrs_01010034_01010095_index3 = 3;
    public static int attrs_01010034_01010095_index4 = 4;
    public static int attrs_01010034_01010095_index5 = 5;
    public static int attrs_01010034_01010095_index6 = 6;
    public static int attrs_01010034_01010095_index7 = 7;
    public static int attrs_01010034_01010095_index8 = 8;
    public static int attrs_01010034_01010095_index9 = 9;
    public static int attrs_01010034_01010095_index10 = 10;
    public static int attrs_01010034_01010095_index11 = 11;
    public static int attrs_01010034_01010095_index12 = 12;
    public static int attrs_01010034_01010095_index13 = 13;
    public static int attrs_01010034_01010095_index14 = 14;
    public static int attrs_01010034_01010095_index15 = 15;
    public static int attrs_01010034_01010095_index16 = 16;
    public static int attrs_01010034_01010095_index17 = 17;
    public static int attrs_01010034_01010095_index18 = 18;
    public static int attrs_01010034_01010095_index19 = 19;
    public static int attrs_01010034_01010095_index20 = 20;
    public static int attrs_01010034_01010095_index21 = 21;
    public static int attrs_01010034_01010095_index22 = 22;
    public static int attrs_01010034_01010095_index23 = 23;
    public static int attrs_01010034_01010095_index24 = 24;
    public static int attrs_01010034_01010095_index25 = 25;
    public static int attrs_01010034_01010095_index26 = 26;
    public static int attrs_01010034_01010095_index27 = 27;
    public static int attrs_01010034_01010095_index28 = 28;
    public static int attrs_01010034_01010095_index29 = 29;
    public static int attrs_01010034_01010095_index30 = 30;
    public static int attrs_01010034_01010095_index31 = 31;
    public static int attrs_01010034_01010095_index32 = 32;
    public static int attrs_01010034_01010095_index33 = 33;
    public static int attrs_01010034_01010095_index34 = 34;
    public static int attrs_01010034_01010095_index35 = 35;
    public static int attrs_01010034_01010095_index36 = 36;
    public static int attrs_01010034_01010095_index37 = 37;
    /**
     * No constant names position 38, which holds 2130969716; index39 selects 2130969758, and
     * index41 selects the last entry, 2130969962.
     */
    public static int attrs_01010034_01010095_index39 = 39;
    public static int attrs_01010034_01010095_index40 = 40;
    public static int attrs_01010034_01010095_index41 = 41;
    /**
     * Seven ids with no constants; 2130969702 is at position 4 both here and in
     * attrs_0101000e_01010113_len8, but 2130969773 is at 6 here and at 7 there, so that array's
     * index7 would run past the end of this one.
     */
    public static int attrs_7f0400c7[] = {
        2130968775, 2130968796, 2130968797, 2130968798, 2130969702, 2130969771, 2130969773
    };
    /**
     * Constants cover all five positions; 2130969265 is at position 4 both here and in
     * attrs_7f040155, which has no constants of its own.
     */
    public static int attrs_7f0402a9[] = {
        2130969257, 2130969260, 2130969262, 2130969264, 2130969265
    };
    public static int attrs_7f0402a9_index0;
    public static int attrs_7f0402a9_index1 = 1;
    public static int attrs_7f0402a9_index2 = 2;
    public static int attrs_7f0402a9_index3 = 3;
    public static int attrs_7f0402a9_index4 = 4;
    /**
     * Two ids, three apart, each with a constant; attrs_7f0400f1 opens with 2130968817, which
     * falls between them, so the two arrays share no id.
     */
    public static int attrs_7f0400f0[] = {
        2130968816, 2130968819
    };
    public static int attrs_7f0400f0_index0;
    public static int attrs_7f0400f0_index1 = 1;
    /**
     * Position 1 holds 2130969469, the sole entry of attrs_7f04037d, where it sits at position 0;
     * each array has to be read with its own constants.
     */
    public static int attrs_7f0400f1[] = {
        2130968817, 2130969469, 2130969703
    };
    public static int attrs_7f0400f1_index0;
    public static int attrs_7f0400f1_index1 = 1;
    public static int attrs_7f0400f1_index2 = 2;
    /**
     * Thirty-three ids with no constants; the eleven consecutive ids from 2130969095 to 2130969105
     * fill positions 7 to 17.
     */
    public static int attrs_7f040100[] = {
        2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968950, 2130969095,
        2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103,
        2130969104, 2130969105, 2130969117, 2130969188, 2130969501, 2130969685, 2130969687, 2130969819,
        2130969831, 2130969833, 2130969997, 2130969999, 2130970000, 2130970007, 2130970008, 2130970011,
        2130970014
    };
    public static int attrs_7f0402f3[] = {
        2130969331, 2130969332
    };
    /**
     * Three ids whose first two give the name, 2130968669 as 0x7f04005d and 2130969602 as
     * 0x7f040402; no constants follow.
     */
    public static int attrs_7f04005d_7f040402[] = {
        2130968669, 2130969602, 2130969609
    };
    /**
     * Seven ids with no constants; positions 4 and 5 hold 2130969219 and 2130969758, a pair that
     * also occurs in attrs_0101000e_7f04005d, but at positions 8 and 15 there.
     */
    public static int attrs_7f0400ff[] = {
        2130968831, 2130969051, 2130969107, 2130969108, 2130969219, 2130969758, 2130969763
    };
    /**
     * Both entries are consecutive ids, and the first, 2130968693, is also the lone entry of
     * attrs_7f040075, so index0 selects the same id in both arrays.
     */
    public static int attrs_7f040075_7f040076[] = {
        2130968693, 2130968694
    };
    public static int attrs_7f040075_7f040076_index0;
    public static int attrs_7f040075_7f040076_index1 = 1;
    /**
     * Seventeen ids; constants cover positions 0 to 12, 15 and 16, leaving 13 and 14, which hold
     * 2130969705 and 2130969716, without names.
     */
    public static int attrs_0101000e_7f04005d[] = {
        16842766, 2130968669, 2130968670, 2130968709, 2130969051, 2130969070, 2130969125, 2130969126,
        2130969219, 2130969235, 2130969499, 2130969652, 2130969678, 2130969705, 2130969716, 2130969758,
        2130970062
    };
    public static int attrs_0101000e_7f04005d_index0;
    public static int attrs_0101000e_7f04005d_index1 = 1;
    public static int attrs_0101000e_7f04005d_index2 = 2;
    public static int attrs_0101000e_7f04005d_index3 = 3;
    public static int attrs_0101000e_7f04005d_index4 = 4;
    public static int attrs_0101000e_7f04005d_index5 = 5;
    public static int attrs_0101000e_7f04005d_index6 = 6;
    public static int attrs_0101000e_7f04005d_index7 = 7;
    public static int attrs_0101000e_7f04005d_index8 = 8;
    public static int attrs_0101000e_7f04005d_index9 = 9;
    public static int attrs_0101000e_7f04005d_index10 = 10;
    public static int attrs_0101000e_7f04005d_index11 = 11;
    public static int attrs_0101000e_7f04005d_index12 = 12;
    /**
     * Constants resume at 15, which selects 2130969758, and index16 selects the last entry,
     * 2130970062.
     */
    public static int attrs_0101000e_7f04005d_index15 = 15;
    public static int attrs_0101000e_7f04005d_index16 = 16;
    public static int attrs_7f040075[] = {
        2130968693
    };
    public static int attrs_7f040075_index0;
    /**
     * Five ids: 2130968669 followed by the first four entries of attrs_7f040359, so each of those
     * four sits one position later here; for example, 2130969433 is at 1 here and at 0 there.
     */
    public static int attrs_7f04005d_7f040359[] = {
        2130968669, 2130969433, 2130969435, 2130969436, 2130969437
    };
    public static int attrs_7f04028e[] = {
        2130969230, 2130969411
    };
    /**
     * Three ids with a constant for every position; the entry at position 2, 2130969190, follows
     * the two small ids 16843017 and 16843264.
     */
    public static int attrs_01010109[] = {
        16843017, 16843264, 2130969190
    };
    public static int attrs_01010109_index0;
    public static int attrs_01010109_index1 = 1;
    public static int attrs_01010109_index2 = 2;
    /**
     * Nine ids with no constants; positions 0 to 3 repeat the tail of attrs_7f04005d_7f040359, and
     * 2130969602, 2130969604 and 2130969605 follow at positions 4 to 6, the same three ids that
     * fill positions 18 to 20 of attrs_0101011f_01010120_len25.
     */
    public static int attrs_7f040359[] = {
        2130969433, 2130969435, 2130969436, 2130969437, 2130969602, 2130969604, 2130969605, 2130969607,
        2130969609
    };
    /**
     * Constants cover all five positions; the first two ids, 2130969256 and 2130969263, sit far
     * below the last three, which are 2130970043, 2130970045 and 2130970046.
     */
    public static int attrs_7f0402a8[] = {
        2130969256, 2130969263, 2130970043, 2130970045, 2130970046
    };
    public static int attrs_7f0402a8_index0;
    public static int attrs_7f0402a8_index1 = 1;
    public static int attrs_7f0402a8_index2 = 2;
    public static int attrs_7f0402a8_index3 = 3;
    public static int attrs_7f0402a8_index4 = 4;
    public static int attrs_7f040155[] = {
        2130968917, 2130968918, 2130968933, 2130969261, 2130969265
    };
    /**
     * Four consecutive ids, 2130968662 to 2130968665, then 2130968669; no constants follow.
     */
    public static int attrs_7f040056[] = {
        2130968662, 2130968663, 2130968664, 2130968665, 2130968669
    };
    /**
     * Six consecutive ids from 2130969438 to 2130969443, so position equals the id minus
     * 2130969438 while the run stays unbroken.
     */
    public static int attrs_7f04035e[] = {
        2130969438, 2130969439, 2130969440, 2130969441, 2130969442, 2130969443
    };
    /**
     * Seven ids with a constant for every position; the four at positions 3 to 6, 2130969766 to
     * 2130969769, are consecutive.
     */
    public static int attrs_01010220[] = {
        16843296, 16843916, 2130969041, 2130969766, 2130969767, 2130969768, 2130969769
    };
    public static int attrs_01010220_index0;
    public static int attrs_01010220_index1 = 1;
    public static int attrs_01010220_index2 = 2;
    public static int attrs_01010220_index3 = 3;
    public static int attrs_01010220_index4 = 4;
    public static int attrs_01010220_index5 = 5;
    public static int attrs_01010220_index6 = 6;
    /**
     * Twenty-four ids; positions 2 to 5 hold 16843191 to 16843194, the same four ids that open
     * attrs_010101b7, where they sit at positions 0 to 3.
     */
    public static int attrs_010100d4_01010106[] = {
        16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968669,
        2130968670, 2130968960, 2130969051, 2130969236, 2130969238, 2130969240, 2130969241, 2130969244,
        2130969245, 2130969596, 2130969678, 2130969705, 2130969716, 2130969822, 2130969823, 2130970013
    };
    public static int attrs_010100d4_01010106_index0;
    public static int attrs_010100d4_01010106_index1 = 1;
    public static int attrs_010100d4_01010106_index2 = 2;
    public static int attrs_010100d4_01010106_index3 = 3;
    public static int attrs_010100d4_01010106_index4 = 4;
    public static int attrs_010100d4_01010106_index5 = 5;
    public static int attrs_010100d4_01010106_index6 = 6;
    public static int attrs_010100d4_01010106_index7 = 7;
    public static int attrs_010100d4_01010106_index8 = 8;
    public static int attrs_010100d4_01010106_index9 = 9;
    public static int attrs_010100d4_01010106_index10 = 10;
    public static int attrs_010100d4_01010106_index11 = 11;
    public static int attrs_010100d4_01010106_index12 = 12;
    public static int attrs_010100d4_01010106_index13 = 13;
    public static int attrs_010100d4_01010106_index14 = 14;
    public static int attrs_010100d4_01010106_index15 = 15;
    public static int attrs_010100d4_01010106_index16 = 16;
    public static int attrs_010100d4_01010106_index17 = 17;
    public static int attrs_010100d4_01010106_index18 = 18;
    public static int attrs_010100d4_01010106_index19 = 19;
    /**
     * No constant names position 20, which holds 2130969716; index21 selects 2130969822, and
     * index23 selects the last entry, 2130970013.
     */
    public static int attrs_010100d4_01010106_index21 = 21;
    public static int attrs_010100d4_01010106_index22 = 22;
    public static int attrs_010100d4_01010106_index23 = 23;
    /**
     * The _len6 and _len8 arrays both open with 16842766 and 16843027, so their leading ids cannot
     * tell them apart and the suffix gives the entry count; positions 0, 1 and 3 hold the same ids
     * in both, but 2130969705 is at 4 here and at 5 in the len8 array.
     */
    public static int attrs_0101000e_01010113_len6[] = {
        16842766, 16843027, 2130968742, 2130969269, 2130969705, 2130969716
    };
    public static int attrs_0101000e_01010113_len6_index0;
    public static int attrs_0101000e_01010113_len6_index1 = 1;
    public static int attrs_0101000e_01010113_len6_index2 = 2;
    public static int attrs_0101000e_01010113_len6_index3 = 3;
    public static int attrs_0101000e_01010113_len6_index4 = 4;
    public static int attrs_0101000e_01010113_len6_index5 = 5;
    /**
     * Only positions 0, 2, 4 and 7 have constants here; index2 gives 2130968774, index4 gives
     * 2130969702, and index7 gives the last entry, 2130969773.
     */
    public static int attrs_0101000e_01010113_len8[] = {
        16842766, 16843027, 2130968774, 2130969269, 2130969702, 2130969705, 2130969716, 2130969773
    };
    public static int attrs_0101000e_01010113_len8_index0;
    public static int attrs_0101000e_01010113_len8_index2 = 2;
    public static int attrs_0101000e_01010113_len8_index4 = 4;
    public static int attrs_0101000e_01010113_len8_index7 = 7;
    /**
     * Eleven ids, 16843277 and then ten larger ones; constants cover positions 1 to 5 and 7 to 10,
     * leaving 0 and 6 unnamed, so index7 selects 2130969663 and index10 selects the last entry,
     * 2130970102.
     */
    public static int attrs_0101020d[] = {
        16843277, 2130968669, 2130968988, 2130968989, 2130968990, 2130968991, 2130969585, 2130969663,
        2130970100, 2130970101, 2130970102
    };
    public static int attrs_0101020d_index1 = 1;
    public static int attrs_0101020d_index2 = 2;
    public static int attrs_0101020d_index3 = 3;
    public static int attrs_0101020d_index4 = 4;
    public static int attrs_0101020d_index5 = 5;
    public static int attrs_0101020d_index7 = 7;
    public static int attrs_0101020d_index8 = 8;
    public static int attrs_0101020d_index9 = 9;
    public static int attrs_0101020d_index10 = 10;
    /**
     * Ten ids with a constant for every position; index4 selects 2130969278, the first id after
     * the four small ones that lead the array.
     */
    public static int attrs_010101b7[] = {
        16843191, 16843192, 16843193, 16843194, 2130969278, 2130969292, 2130969293, 2130969300,
        2130969301, 2130969306
    };
    public static int attrs_010101b7_index0;
    public static int attrs_010101b7_index1 = 1;
    public static int attrs_010101b7_index2 = 2;
    public static int attrs_010101b7_index3 = 3;
    public static int attrs_010101b7_index4 = 4;
    public static int attrs_010101b7_index5 = 5;
    public static int attrs_010101b7_index6 = 6;
    public static int attrs_010101b7_index7 = 7;
    public static int attrs_010101b7_index8 = 8;
    public static int attrs_010101b7_index9 = 9;
    /**
     * Thirteen ids; constants cover positions 0 to 7, 11 and 12, so 2130969705, 2130969716 and
     * 2130969811 at positions 8 to 10 go unnamed.
     */
    public static int attrs_010101e5[] = {
        16843237, 2130968750, 2130968776, 2130968778, 2130968779, 2130968780, 2130968781, 2130969678,
        2130969705, 2130969716, 2130969811, 2130969822, 2130969823
    };
    public static int attrs_010101e5_index0;
    public static int attrs_010101e5_index1 = 1;
    public static int attrs_010101e5_index2 = 2;
    public static int attrs_010101e5_index3 = 3;
    public static int attrs_010101e5_index4 = 4;
    public static int attrs_010101e5_index5 = 5;
    public static int attrs_010101e5_index6 = 6;
    public static int attrs_010101e5_index7 = 7;
    public static int attrs_010101e5_index11 = 11;
    public static int attrs_010101e5_index12 = 12;
    /**
     * Eleven ids; position 5 has no constant, and it holds 2130968745, the id that attrs_7f0400a9
     * reaches with its index0.
     */
    public static int attrs_01010107[] = {
        16843015, 2130968734, 2130968736, 2130968738, 2130968739, 2130968745, 2130968766, 2130968783,
        2130969073, 2130969080, 2130970064
    };
    public static int attrs_01010107_index0;
    public static int attrs_01010107_index1 = 1;
    public static int attrs_01010107_index2 = 2;
    public static int attrs_01010107_index3 = 3;
    public static int attrs_01010107_index4 = 4;
    /**
     * Constants resume at 6, which selects 2130968766; index10 selects 2130970064, which is also
     * the second entry of attrs_7f0400a9 and the only entry of attrs_7f0405d0.
     */
    public static int attrs_01010107_index6 = 6;
    public static int attrs_01010107_index7 = 7;
    public static int attrs_01010107_index8 = 8;
    public static int attrs_01010107_index9 = 9;
    public static int attrs_01010107_index10 = 10;
    public static int attrs_7f0404d4[] = {
        2130969812, 2130969813
    };
    /**
     * Five ids; constants name positions 0 to 3 only, so the last entry, 2130969322, has no
     * constant.
     */
    public static int attrs_7f0401b5[] = {
        2130969013, 2130969018, 2130969019, 2130969021, 2130969322
    };
    public static int attrs_7f0401b5_index0;
    public static int attrs_7f0401b5_index1 = 1;
    public static int attrs_7f0401b5_index2 = 2;
    public static int attrs_7f0401b5_index3 = 3;
    /**
     * Both ids also appear in attrs_01010107, at positions 5 and 10 there, so index0 and index1
     * here select different ids if applied to that array.
     */
    public static int attrs_7f0400a9[] = {
        2130968745, 2130970064
    };
    public static int attrs_7f0400a9_index0;
    public static int attrs_7f0400a9_index1 = 1;
    /**
     * Holds only 2130969705 and 2130969716, a pair found in many other arrays at shifting
     * positions, for example 4 and 5 in attrs_0101000e_01010113_len6.
     */
    public static int attrs_7f040469[] = {
        2130969705, 2130969716
    };
    public static int attrs_7f040469_index0;
    public static int attrs_7f040469_index1 = 1;
    public static int attrs_7f04019b[] = {
        2130968987, 2130969821
    };
    public static int attrs_7f04019b_index0;
    public static int attrs_7f04019b_index1 = 1;
    /**
     * Seven ids in two consecutive runs, 2130969972 to 2130969975 at positions 0 to 3 and
     * 2130970032 to 2130970034 at positions 4 to 6; no constants follow.
     */
    public static int attrs_7f040574[] = {
        2130969972, 2130969973, 2130969974, 2130969975, 2130970032, 2130970033, 2130970034
    };
    /**
     * Five ids with a constant for every position; 16844159 at position 2 and 2130969410 at
     * position 4 reappear in attrs_01010034_0101057f at positions 1 and 2.
     */
    public static int attrs_010104b6[] = {
        16843958, 16844144, 16844159, 2130969186, 2130969410
    };
    public static int attrs_010104b6_index0;
    public static int attrs_010104b6_index1 = 1;
    public static int attrs_010104b6_index2 = 2;
    public static int attrs_010104b6_index3 = 3;
    public static int attrs_010104b6_index4 = 4;
    /**
     * Three ids with a constant for every position; index1 here and attrs_010104b6_index2 select
     * the same id, 16844159, each from its own array.
     */
    public static int attrs_01010034_0101057f[] = {
        16842804, 16844159, 2130969410
    };
    public static int attrs_01010034_0101057f_index0;
    public static int attrs_01010034_0101057f_index1 = 1;
    public static int attrs_01010034_0101057f_index2 = 2;
    public static int attrs_7f04005d_7f0400f2[] = {
        2130968669, 2130968818, 2130969311
    };
    /**
     * Five ids with a constant for every position; index2 selects 2130969578, an id also found in
     * attrs_7f04002d at position 12.
     */
    public static int attrs_7f040356[] = {
        2130969430, 2130969432, 2130969578, 2130969832, 2130969998
    };
    public static int attrs_7f040356_index0;
    public static int attrs_7f040356_index1 = 1;
    public static int attrs_7f040356_index2 = 2;
    public static int attrs_7f040356_index3 = 3;
    public static int attrs_7f040356_index4 = 4;
    /**
     * Twelve ids with no constants; 2130969085 to 2130969089 at positions 3 to 7 are consecutive,
     * and then 2130969092 breaks the run.
     */
    public static int attrs_01010155[] = {
        16843093, 16843097, 16843173, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089,
        2130969092, 2130969106, 2130969434, 2130969705
    };
    /**
     * Twenty-four ids with no constants, opening with 2130968614; 2130969303 to 2130969306 at
     * positions 15 to 18 are consecutive.
     */
    public static int attrs_7f040026[] = {
        2130968614, 2130968669, 2130969051, 2130969231, 2130969232, 2130969239, 2130969276, 2130969277,
        2130969279, 2130969282, 2130969284, 2130969285, 2130969289, 2130969290, 2130969291, 2130969303,
        2130969304, 2130969305, 2130969306, 2130969315, 2130969316, 2130969319, 2130969505, 2130969507
    };
    /**
     * Eighteen ids with no constants; it includes 2130969602, 2130969607 and 2130969609 but not
     * 2130969604, which sits between them in attrs_7f040359.
     */
    public static int attrs_7f0400fe[] = {
        2130968830, 2130968942, 2130969084, 2130969091, 2130969093, 2130969094, 2130969211, 2130969212,
        2130969287, 2130969299, 2130969509, 2130969602, 2130969607, 2130969609, 2130969689, 2130969705,
        2130969716, 2130969829
    };
    /**
     * Thirty-eight ids with no constants; four small ids open it, running from 16842931 to
     * 16843039.
     */
    public static int attrs_010100b3[] = {
        16842931, 16842964, 16842973, 16843039, 2130968712, 2130969018, 2130969019, 2130969039,
        2130969051, 2130969067, 2130969211, 2130969277, 2130969280, 2130969283, 2130969284, 2130969285,
        2130969286, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297,
        2130969298, 2130969302, 2130969304, 2130969306, 2130969307, 2130969507, 2130969705, 2130969716,
        2130969806, 2130969825, 2130969826, 2130969827, 2130969828, 2130970022
    };
    /**
     * Single entry, 2130969469; its index0 is 0, the only valid position.
     */
    public static int attrs_7f04037d[] = {
        2130969469
    };
    public static int attrs_7f04037d_index0;
    public static int attrs_7f0403aa[] = {
        2130969514, 2130970066
    };
    public static int attrs_7f0402b6[] = {
        2130969270
    };
    public static int attrs_7f04007d[] = {
        2130968701
    };
    public static int attrs_7f04007d_index0;
    /**
     * Seventeen ids with no constants; the name pairs 16842804 (0x01010034) with its second entry,
     * 16843039 (0x0101011f), which keeps it apart from the other arrays that open with 16842804.
     */
    public static int attrs_01010034_0101011f[] = {
        16842804, 16843039, 16843087, 16843088, 2130968669, 2130968993, 2130968995, 2130969051,
        2130969189, 2130969220, 2130969406, 2130969407, 2130969578, 2130969822, 2130969823, 2130969944,
        2130969996
    };
    /**
     * Twenty-nine ids with no constants, also opening with 16842804; the second id, 16842970
     * (0x010100da), sets its name apart.
     */
    public static int attrs_01010034_010100da[] = {
        16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968638,
        2130968639, 2130968652, 2130968659, 2130968669, 2130968820, 2130968908, 2130968994, 2130969196,
        2130969211, 2130969220, 2130969246, 2130969323, 2130969659, 2130969660, 2130969690, 2130969691,
        2130969692, 2130969830, 2130969840, 2130970063, 2130970075
    };
    /**
     * Ten ids with a constant for every position; 2130968955 to 2130968959 fill positions 0 to 4,
     * and 2130968960 is absent, so index5 selects 2130968961.
     */
    public static int attrs_7f04017b[] = {
        2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130968961, 2130968962, 2130968963,
        2130968964, 2130968965
    };
    public static int attrs_7f04017b_index0;
    public static int attrs_7f04017b_index1 = 1;
    public static int attrs_7f04017b_index2 = 2;
    public static int attrs_7f04017b_index3 = 3;
    public static int attrs_7f04017b_index4 = 4;
    public static int attrs_7f04017b_index5 = 5;
    public static int attrs_7f04017b_index6 = 6;
    public static int attrs_7f04017b_index7 = 7;
    public static int attrs_7f04017b_index8 = 8;
    public static int attrs_7f04017b_index9 = 9;
    /**
     * Eleven ids; seven consecutive ones, 2130968943 to 2130968949, take positions 0 to 6, and
     * constants name those positions plus 9 and 10.
     */
    public static int attrs_7f04016f[] = {
        2130968943, 2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130968949, 2130969705,
        2130969716, 2130969822, 2130969823
    };
    public static int attrs_7f04016f_index0;
    public static int attrs_7f04016f_index1 = 1;
    public static int attrs_7f04016f_index2 = 2;
    public static int attrs_7f04016f_index3 = 3;
    public static int attrs_7f04016f_index4 = 4;
    public static int attrs_7f04016f_index5 = 5;
    public static int attrs_7f04016f_index6 = 6;
    /**
     * No constant names position 7 or 8, which hold 2130969705 and 2130969716; index9 selects
     * 2130969822, and index10 selects 2130969823.
     */
    public static int attrs_7f04016f_index9 = 9;
    public static int attrs_7f04016f_index10 = 10;
    /**
     * Eight ids; constants exist only for positions 2 to 6, so index2 selects 16843840 and index6
     * selects 2130969705, while 16843039, 16843040 and the last entry, 2130969716, have no
     * constants.
     */
    public static int attrs_0101011f_01010120_len8[] = {
        16843039, 16843040, 16843840, 2130968669, 2130968695, 2130968954, 2130969705, 2130969716
    };
    public static int attrs_0101011f_01010120_len8_index2 = 2;
    public static int attrs_0101011f_01010120_len8_index3 = 3;
    public static int attrs_0101011f_01010120_len8_index4 = 4;
    public static int attrs_0101011f_01010120_len8_index5 = 5;
    public static int attrs_0101011f_01010120_len8_index6 = 6;
    /**
     * Forty-one ids, six small and thirty-five large, with no constants; it is the largest array
     * in the class that has none.
     */
    public static int attrs_0101000e_01010024[] = {
        16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968767, 2130969209,
        2130969210, 2130969314, 2130969317, 2130969515, 2130969969, 2130969970, 2130969971, 2130969976,
        2130969977, 2130969978, 2130969982, 2130969983, 2130969984, 2130969985, 2130969986, 2130969990,
        2130969991, 2130969992, 2130969993, 2130970027, 2130970028, 2130970029, 2130970031, 2130970035,
        2130970036, 2130970037, 2130970038, 2130970039, 2130970040, 2130970041, 2130970042, 2130970044,
        2130970046
    };
    public static int attrs_7f0404b0[] = {
        2130969776, 2130969777, 2130969778
    };
    /**
     * Ten ids with a constant for every position; index4 selects 2130968669, which is position 1
     * in the arrays named after 0x7f04005d, so this array's index4 picks a different id in any of
     * them.
     */
    public static int attrs_0101011f_7f040024[] = {
        16843039, 2130968612, 2130968642, 2130968666, 2130968669, 2130968670, 2130969051, 2130969495,
        2130969705, 2130969716
    };
    public static int attrs_0101011f_7f040024_index0;
    public static int attrs_0101011f_7f040024_index1 = 1;
    public static int attrs_0101011f_7f040024_index2 = 2;
    public static int attrs_0101011f_7f040024_index3 = 3;
    public static int attrs_0101011f_7f040024_index4 = 4;
    public static int attrs_0101011f_7f040024_index5 = 5;
    public static int attrs_0101011f_7f040024_index6 = 6;
    public static int attrs_0101011f_7f040024_index7 = 7;
    public static int attrs_0101011f_7f040024_index8 = 8;
    public static int attrs_0101011f_7f040024_index9 = 9;
    public static int attrs_7f0405e9[] = {
        2130970089
    };
    public static int attrs_7f0405e9_index0;
    public static int attrs_7f0405d0[] = {
        2130970064
    };
    /**
     * Three ids, all below 17000000, with no constants.
     */
    public static int attrs_01010002[] = {
        16842754, 16842994, 16843087
    };
    /**
     * Twenty-seven ids with no constants; they run consecutively from 2130969852 to 2130969873 at
     * positions 0 to 21, then skip 2130969874 and 2130969877.
     */
    public static int attrs_7f0404fc[] = {
        2130969852, 2130969853, 2130969854, 2130969855, 2130969856, 2130969857, 2130969858, 2130969859,
        2130969860, 2130969861, 2130969862, 2130969863, 2130969864, 2130969865, 2130969866, 2130969867,
        2130969868, 2130969869, 2130969870, 2130969871, 2130969872, 2130969873, 2130969875, 2130969876,
        2130969878, 2130969879, 2130969880
    };
    public static int attrs_7f040560[] = {
        2130969952
    };
    public static int attrs_7f040560_index0;
    /**
     * Seventy-five ids, the longest array in the class; seven small ids open it and the rest are
     * large, with constants for positions 0 to 62 and 65 to 74.
     */
    public static int attrs_0101000e_0101009a[] = {
        16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968717,
        2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725,
        2130968726, 2130968727, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971,
        2130968974, 2130968975, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064,
        2130969065, 2130969066, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079,
        2130969081, 2130969082, 2130969090, 2130969214, 2130969215, 2130969216, 2130969217, 2130969223,
        2130969224, 2130969225, 2130969226, 2130969227, 2130969613, 2130969614, 2130969615, 2130969616,
        2130969617, 2130969628, 2130969629, 2130969630, 2130969648, 2130969649, 2130969650, 2130969705,
        2130969716, 2130969799, 2130969800, 2130969801, 2130969802, 2130969803, 2130969804, 2130969805,
        2130969837, 2130969838, 2130969839
    };
    public static int attrs_0101000e_0101009a_index0;
    public static int attrs_0101000e_0101009a_index1 = 1;
    public static int attrs_0101000e_0101009a_index2 = 2;
    public static int attrs_0101000e_0101009a_index3 = 3;
    public static int attrs_0101000e_0101009a_index4 = 4;
    public static int attrs_0101000e_0101009a_index5 = 5;
    public static int attrs_0101000e_0101009a_index6 = 6;
    public static int attrs_0101000e_0101009a_index7 = 7;
    public static int attrs_0101000e_0101009a_index8 = 8;
    public static int attrs_0101000e_0101009a_index9 = 9;
    public static int attrs_0101000e_0101009a_index10 = 10;
    public static int attrs_0101000e_0101009a_index11 = 11;
    public static int attrs_0101000e_0101009a_index12 = 12;
    public static int attrs_0101000e_0101009a_index13 = 13;
    public static int attrs_0101000e_0101009a_index14 = 14;
    public static int attrs_0101000e_0101009a_index15 = 15;
    public static int attrs_0101000e_0101009a_index16 = 16;
    public static int attrs_0101000e_0101009a_index17 = 17;
    public static int attrs_0101000e_0101009a_index18 = 18;
    public static int attrs_0101000e_0101009a_index19 = 19;
    public static int attrs_0101000e_0101009a_index20 = 20;
    public static int attrs_0101000e_0101009a_index21 = 21;
    public static int attrs_0101000e_0101009a_index22 = 22;
    public static int attrs_0101000e_0101009a_index23 = 23;
    public static int attrs_0101000e_0101009a_index24 = 24;
    public static int attrs_0101000e_0101009a_index25 = 25;
    public static int attrs_0101000e_0101009a_index26 = 26;
    public static int attrs_0101000e_0101009a_index27 = 27;
    public static int attrs_0101000e_0101009a_index28 = 28;
    public static int attrs_0101000e_0101009a_index29 = 29;
    public static int attrs_0101000e_0101009a_index30 = 30;
    public static int attrs_0101000e_0101009a_index31 = 31;
    public static int attrs_0101000e_0101009a_index32 = 32;
    public static int attrs_0101000e_0101009a_index33 = 33;
    public static int attrs_0101000e_0101009a_index34 = 34;
    public static int attrs_0101000e_0101009a_index35 = 35;
    public static int attrs_0101000e_0101009a_index36 = 36;
    public static int attrs_0101000e_0101009a_index37 = 37;
    public static int attrs_0101000e_0101009a_index38 = 38;
    public static int attrs_0101000e_0101009a_index39 = 39;
    public static int attrs_0101000e_0101009a_index40 = 40;
    public static int attrs_0101000e_0101009a_index41 = 41;
    public static int attrs_0101000e_0101009a_index42 = 42;
    public static int attrs_0101000e_0101009a_index43 = 43;
    public static int attrs_0101000e_0101009a_index44 = 44;
    public static int attrs_0101000e_0101009a_index45 = 45;
    public static int attrs_0101000e_0101009a_index46 = 46;
    public static int attrs_0101000e_0101009a_index47 = 47;
    public static int attrs_0101000e_0101009a_index48 = 48;
    public static int attrs_0101000e_0101009a_index49 = 49;
    public static int attrs_0101000e_0101009a_index50 = 50;
    public static int attrs_0101000e_0101009a_index51 = 51;
    public static int attrs_0101000e_0101009a_index52 = 52;
    public static int attrs_0101000e_0101009a_index53 = 53;
    public static int attrs_0101000e_0101009a_index54 = 54;
    public static int attrs_0101000e_0101009a_index55 = 55;
    public static int attrs_0101000e_0101009a_index56 = 56;
    public static int attrs_0101000e_0101009a_index57 = 57;
    public static int attrs_0101000e_0101009a_index58 = 58;
    public static int attrs_0101000e_0101009a_index59 = 59;
    public static int attrs_0101000e_0101009a_index60 = 60;
    public static int attrs_0101000e_0101009a_index61 = 61;
    public static int attrs_0101000e_0101009a_index62 = 62;
    /**
     * Positions 63 and 64, which hold 2130969705 and 2130969716, have no constants; index65
     * selects 2130969799, and index74 selects the last entry, 2130969839.
     */
    public static int attrs_0101000e_0101009a_index65 = 65;
    public static int attrs_0101000e_0101009a_index66 = 66;
    public static int attrs_0101000e_0101009a_index67 = 67;
    public static int attrs_0101000e_0101009a_index68 = 68;
    public static int attrs_0101000e_0101009a_index69 = 69;
    public static int attrs_0101000e_0101009a_index70 = 70;
    public static int attrs_0101000e_0101009a_index71 = 71;
    public static int attrs_0101000e_0101009a_index72 = 72;
    public static int attrs_0101000e_0101009a_index73 = 73;
    public static int attrs_0101000e_0101009a_index74 = 74;
    /**
     * Three ids with a constant for every position; the id at index0, 16842804, is also the first
     * entry of every array whose name starts with 01010034.
     */
    public static int attrs_01010034_7f0401ec[] = {
        16842804, 2130969068, 2130969069
    };
    public static int attrs_01010034_7f0401ec_index0;
    public static int attrs_01010034_7f0401ec_index1 = 1;
    public static int attrs_01010034_7f0401ec_index2 = 2;
    /**
     * Nine ids with no constants; it shares its first entry, 16842804, with the other arrays named
     * from 0x01010034, and 2130968669 sits at position 7.
     */
    public static int attrs_01010034_01010098[] = {
        16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968669,
        2130969757
    };

}
