/*
 * Holds two groups of non-negative int constants and the int arrays they point into. The first
 * group is ID_n with the IDS_n arrays, and the second is attrValueNNN with the attrIdSetNN arrays.
 * Each array lists attribute ids in ascending order, and each int works as a position in one of
 * those arrays: ID_n values run from 0 to 61, the last position of the longest IDS_n array, and
 * attrValueNNN values run from 0 to 124, the last position of the longest attrIdSetNN array. The
 * class declares only static final fields and no methods, so the one rule tying it together is
 * positional: an index is correct only while its array keeps the same entries in the same order.
 */
package app.purchase;

// Styleable attribute indices and the attribute id arrays they index into.
public final class ResourceIds {
    /**
     * Each int here is static final with a constant initializer, so Java compiles its value
     * straight into every class that reads it. Editing a number therefore changes a caller only
     * after that caller is recompiled as well. An index is usable only with an array that has more
     * entries than the index, so 26 needs at least 27 entries, which among the IDS_n arrays means
     * IDS_3 (41 entries) or IDS_25 (62 entries).
     */
    public static final int ID_1 = 26;
    public static final int ID_2 = 43;
    /**
     * Many constants share a value such as 0, but an equal number does not mean an equal
     * attribute, because each value is a position in whichever array it is paired with. Every
     * array in this class has at least one entry, so position 0 is in range for all of them.
     */
    public static final int ID_3 = 0;
    public static final int ID_4 = 0;
    public static final int ID_5 = 0;
    public static final int ID_6 = 11;
    public static final int ID_7 = 6;
    public static final int ID_8 = 8;
    public static final int ID_9 = 0;
    public static final int ID_10 = 9;
    public static final int ID_11 = 6;
    public static final int ID_12 = 8;
    public static final int ID_13 = 1;
    /**
     * At 30 this position is past the end of every IDS_n array except IDS_3, whose last position
     * is 40, and IDS_25, whose last is 61.
     */
    public static final int ID_14 = 30;
    public static final int ID_15 = 5;
    public static final int ID_16 = 1;
    public static final int ID_17 = 4;
    public static final int ID_18 = 0;
    public static final int ID_19 = 2;
    public static final int ID_20 = 10;
    /**
     * Values from 41 upward, like 59 here, lie beyond IDS_3's last position of 40, so among the
     * IDS_n arrays only IDS_25, with 62 entries, can be read at this position.
     */
    public static final int ID_21 = 59;
    public static final int ID_22 = 0;
    public static final int ID_23 = 1;
    public static final int ID_24 = 10;
    public static final int ID_25 = 1;
    public static final int ID_26 = 14;
    public static final int ID_27 = 0;
    public static final int ID_28 = 16;
    public static final int ID_29 = 2;
    public static final int ID_30 = 23;
    public static final int ID_31 = 23;
    public static final int ID_32 = 13;
    public static final int ID_33 = 1;
    public static final int ID_34 = 4;
    public static final int ID_35 = 6;
    public static final int ID_36 = 0;
    /**
     * 40 is exactly the last position of IDS_3, so adding or removing any id ahead of that slot in
     * IDS_3 changes which attribute this index reads, or leaves it out of range after a removal.
     */
    public static final int ID_37 = 40;
    public static final int ID_38 = 58;
    public static final int ID_39 = 0;
    public static final int ID_40 = 14;
    public static final int ID_41 = 2;
    public static final int ID_42 = 2;
    public static final int ID_43 = 6;
    public static final int ID_44 = 5;
    public static final int ID_45 = 4;
    public static final int ID_46 = 54;
    public static final int ID_47 = 44;
    public static final int ID_48 = 4;
    public static final int ID_49 = 37;
    public static final int ID_50 = 5;
    public static final int ID_51 = 12;
    public static final int ID_52 = 27;
    public static final int ID_53 = 14;
    public static final int ID_54 = 30;
    public static final int ID_55 = 33;
    public static final int ID_56 = 6;
    public static final int ID_57 = 4;
    public static final int ID_58 = 17;
    public static final int ID_59 = 12;
    public static final int ID_60 = 17;
    public static final int ID_61 = 5;
    public static final int ID_62 = 8;
    public static final int ID_63 = 21;
    public static final int ID_64 = 35;
    public static final int ID_65 = 29;
    public static final int ID_66 = 9;
    public static final int ID_67 = 7;
    public static final int ID_68 = 3;
    public static final int ID_69 = 6;
    public static final int ID_70 = 7;
    public static final int ID_71 = 31;
    public static final int ID_72 = 28;
    public static final int ID_73 = 1;
    public static final int ID_74 = 38;
    public static final int ID_75 = 8;
    public static final int ID_76 = 31;
    public static final int ID_77 = 9;
    public static final int ID_78 = 5;
    public static final int ID_79 = 7;
    public static final int ID_80 = 36;
    public static final int ID_81 = 27;
    public static final int ID_82 = 3;
    public static final int ID_83 = 9;
    public static final int ID_84 = 32;
    public static final int ID_85 = 18;
    public static final int ID_86 = 20;
    public static final int ID_87 = 4;
    public static final int ID_88 = 1;
    public static final int ID_89 = 3;
    public static final int ID_90 = 2;
    public static final int ID_91 = 1;
    public static final int ID_92 = 5;
    public static final int ID_93 = 16;
    public static final int ID_94 = 4;
    public static final int ID_95 = 6;
    /**
     * 61 is the largest value in the ID_n group and equals the last position of IDS_25. Removing
     * any id from IDS_25 would push this index out of range, and a plain Java array access at it
     * would then throw ArrayIndexOutOfBoundsException.
     */
    public static final int ID_96 = 61;
    public static final int ID_97 = 25;
    public static final int ID_98 = 5;
    public static final int ID_99 = 2;
    public static final int ID_100 = 20;
    public static final int ID_101 = 22;
    public static final int ID_102 = 0;
    public static final int ID_103 = 33;
    public static final int ID_104 = 56;
    public static final int ID_105 = 3;
    public static final int ID_106 = 8;
    public static final int ID_107 = 7;
    public static final int ID_108 = 5;
    public static final int ID_109 = 0;
    public static final int ID_110 = 0;
    public static final int ID_111 = 7;
    public static final int ID_112 = 20;
    public static final int ID_113 = 3;
    public static final int ID_114 = 2;
    public static final int ID_115 = 3;
    public static final int ID_116 = 1;
    public static final int ID_117 = 36;
    public static final int ID_118 = 6;
    public static final int ID_119 = 10;
    public static final int ID_120 = 6;
    public static final int ID_121 = 2;
    public static final int ID_122 = 13;
    public static final int ID_123 = 19;
    public static final int ID_124 = 3;
    public static final int ID_125 = 55;
    public static final int ID_126 = 16;
    public static final int ID_127 = 0;
    public static final int ID_128 = 12;
    public static final int ID_129 = 24;
    public static final int ID_130 = 47;
    public static final int ID_131 = 40;
    public static final int ID_132 = 1;
    public static final int ID_133 = 14;
    public static final int ID_134 = 7;
    public static final int ID_135 = 2;
    public static final int ID_136 = 3;
    public static final int ID_137 = 16;
    public static final int ID_138 = 1;
    public static final int ID_139 = 1;
    public static final int ID_140 = 50;
    public static final int ID_141 = 0;
    public static final int ID_142 = 6;
    public static final int ID_143 = 1;
    public static final int ID_144 = 26;
    public static final int ID_145 = 2;
    public static final int ID_146 = 11;
    public static final int ID_147 = 0;
    public static final int ID_148 = 18;
    public static final int ID_149 = 0;
    public static final int ID_150 = 51;
    public static final int ID_151 = 3;
    public static final int ID_152 = 3;
    public static final int ID_153 = 8;
    public static final int ID_154 = 9;
    public static final int ID_155 = 9;
    public static final int ID_156 = 15;
    public static final int ID_157 = 42;
    public static final int ID_158 = 7;
    public static final int ID_159 = 5;
    public static final int ID_160 = 0;
    public static final int ID_161 = 13;
    public static final int ID_162 = 1;
    public static final int ID_163 = 2;
    public static final int ID_164 = 4;
    public static final int ID_165 = 7;
    public static final int ID_166 = 60;
    public static final int ID_167 = 34;
    public static final int ID_168 = 2;
    public static final int ID_169 = 1;
    public static final int ID_170 = 2;
    public static final int ID_171 = 0;
    public static final int ID_172 = 4;
    public static final int ID_173 = 11;
    public static final int ID_174 = 0;
    public static final int ID_175 = 15;
    public static final int ID_176 = 41;
    public static final int ID_177 = 57;
    public static final int ID_178 = 0;
    public static final int ID_179 = 11;
    public static final int ID_180 = 8;
    public static final int ID_181 = 24;
    public static final int ID_182 = 39;
    public static final int ID_183 = 12;
    public static final int ID_184 = 0;
    public static final int ID_185 = 2;
    public static final int ID_186 = 1;
    public static final int ID_187 = 19;
    public static final int ID_188 = 46;
    public static final int ID_189 = 1;
    public static final int ID_190 = 32;
    public static final int ID_191 = 21;
    public static final int ID_192 = 4;
    public static final int ID_193 = 45;
    public static final int ID_194 = 0;
    public static final int ID_195 = 38;
    public static final int ID_196 = 0;
    public static final int ID_197 = 1;
    public static final int ID_198 = 10;
    public static final int ID_199 = 1;
    public static final int ID_200 = 48;
    public static final int ID_201 = 22;
    public static final int ID_202 = 11;
    public static final int ID_203 = 15;
    public static final int ID_204 = 39;
    public static final int ID_205 = 35;
    public static final int ID_206 = 28;
    public static final int ID_207 = 19;
    public static final int ID_208 = 3;
    public static final int ID_209 = 10;
    public static final int ID_210 = 9;
    public static final int ID_211 = 1;
    public static final int ID_212 = 29;
    public static final int ID_213 = 7;
    public static final int ID_214 = 15;
    public static final int ID_215 = 7;
    public static final int ID_216 = 10;
    public static final int ID_217 = 34;
    public static final int ID_218 = 8;
    public static final int ID_219 = 1;
    public static final int ID_220 = 9;
    public static final int ID_221 = 49;
    public static final int ID_222 = 5;
    public static final int ID_223 = 0;
    public static final int ID_224 = 12;
    public static final int ID_225 = 0;
    public static final int ID_226 = 25;
    public static final int ID_227 = 5;
    public static final int ID_228 = 4;
    public static final int ID_229 = 6;
    /**
     * A name's number does not predict its value: ID_229 holds 6 and ID_230 holds 8, so each field
     * has to be picked by name rather than worked out from a neighbour.
     */
    public static final int ID_230 = 8;

    /**
     * Two ids, positions 0 and 1. As in every array here, an entry's meaning to an index is fixed
     * by where it sits, so inserting an id shifts every later entry by one and silently changes
     * what each index past it reads.
     */
    public static final int[] IDS_1 = new int[] {
            2130969082, 2130969083
    };

    /**
     * Thirteen ids, positions 0 to 12. The id 2130969267 sits at position 11 here but at position
     * 0 in IDS_16, so a shared id does not share an index; each index only has meaning against its
     * own array.
     */
    public static final int[] IDS_2 = new int[] {
            16843840, 2130968644, 2130968655, 2130968656, 2130968657, 2130968658, 2130968659, 2130968661, 2130968662, 2130968663, 2130968948, 2130969267, 2130969270
    };

    /**
     * With 41 entries (positions 0 to 40) this is the second longest IDS_n array. Indices from 21
     * to 40 fit only this array and IDS_25, since the next longest, IDS_11, ends at position 20.
     */
    public static final int[] IDS_3 = new int[] {
            16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968709, 2130968710, 2130968711, 2130968712, 2130968714, 2130968715, 2130968716, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968729, 2130968730, 2130968731, 2130968733, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968743, 2130968744, 2130968879, 2130968958, 2130968970, 2130968974, 2130969248, 2130969267, 2130969270, 2130969274, 2130969381, 2130969385
    };

    /**
     * Seven ids, positions 0 to 6, so an index of 7 or more, such as the 10 held by ID_20, cannot
     * be used with this array.
     */
    public static final int[] IDS_4 = new int[] {
            2130968708, 2130968725, 2130968726, 2130968727, 2130969263, 2130969280, 2130969281
    };

    /**
     * Two ids, positions 0 and 1; the first of them is also the only entry of IDS_7.
     */
    public static final int[] IDS_5 = new int[] {
            2130968653, 2130968654
    };

    /**
     * Seventeen ids, positions 0 to 16.
     */
    public static final int[] IDS_6 = new int[] {
            16842766, 2130968644, 2130968645, 2130968664, 2130968868, 2130968879, 2130968904, 2130968905, 2130968958, 2130968968, 2130969148, 2130969230, 2130969248, 2130969267, 2130969270, 2130969274, 2130969440
    };

    /**
     * IDS_7 holds just the first id of IDS_5, so position 0 reads the same attribute in either
     * array, while position 1 exists only in IDS_5.
     */
    public static final int[] IDS_7 = new int[] {
            2130968653
    };

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] IDS_8 = new int[] {
            2130969005, 2130969088
    };

    /**
     * Three ids, positions 0 to 2.
     */
    public static final int[] IDS_9 = new int[] {
            16843017, 16843264, 2130968945
    };

    /**
     * This single id also sits at position 2 of attrIdSet21, so the same attribute is index 0 with
     * this array and index 2 with that one.
     */
    public static final int[] IDS_10 = new int[] {
            16843296
    };

    /**
     * Twenty-one ids, positions 0 to 20. The four ids 16843191 to 16843194 sit at positions 1 to 4
     * here but at 0 to 3 in IDS_13, one place earlier, because this array has an extra smaller id
     * in front.
     */
    public static final int[] IDS_11 = new int[] {
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968644, 2130968645, 2130968802, 2130968868, 2130968969, 2130968971, 2130968972, 2130968973, 2130968975, 2130968976, 2130969248, 2130969267, 2130969270, 2130969309, 2130969310
    };

    /**
     * Nine ids, positions 0 to 8.
     */
    public static final int[] IDS_12 = new int[] {
            16843277, 2130968826, 2130968827, 2130968828, 2130968829, 2130969237, 2130969466, 2130969467, 2130969468
    };

    /**
     * Ten ids, positions 0 to 9; its first four entries appear in IDS_11 shifted one place later.
     */
    public static final int[] IDS_13 = new int[] {
            16843191, 16843192, 16843193, 16843194, 2130968989, 2130968998, 2130968999, 2130969006, 2130969007, 2130969011
    };

    /**
     * IDS_14 and IDS_15 hold the same two ids in the same order but are built as separate arrays.
     * An index valid for one is valid for the other, yet editing one initializer leaves the other
     * unchanged.
     */
    public static final int[] IDS_14 = new int[] {
            2130968694, 2130969441
    };

    /**
     * Same contents as IDS_14, so positions 0 and 1 read the same ids in both.
     */
    public static final int[] IDS_15 = new int[] {
            2130968694, 2130969441
    };

    /**
     * These two ids also appear side by side in IDS_2, IDS_3, IDS_6, IDS_11 and IDS_25, each time
     * at a different position from the 0 and 1 they take here.
     */
    public static final int[] IDS_16 = new int[] {
            2130969267, 2130969270
    };

    /**
     * Two ids, positions 0 and 1; IDS_18 repeats them one place later.
     */
    public static final int[] IDS_17 = new int[] {
            16844159, 2130969087
    };

    /**
     * IDS_18 is IDS_17 with one smaller id placed in front. Each of IDS_17's ids therefore sits
     * one position later here, so position 1 in IDS_17 matches position 2 in IDS_18.
     */
    public static final int[] IDS_18 = new int[] {
            16842804, 16844159, 2130969087
    };

    /**
     * One id, so 0 is its only valid position.
     */
    public static final int[] IDS_19 = new int[] {
            2130968660
    };

    /**
     * Ten ids, positions 0 to 9; 9, the value of ID_10, is the last position it supports.
     */
    public static final int[] IDS_20 = new int[] {
            2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968803, 2130968804, 2130968805, 2130968806, 2130968807
    };

    /**
     * Eight ids, positions 0 to 7.
     */
    public static final int[] IDS_21 = new int[] {
            16843039, 2130968608, 2130968620, 2130968641, 2130968644, 2130968645, 2130968868, 2130969144
    };

    /**
     * This single id is also the second entry, position 1, of IDS_14 and IDS_15.
     */
    public static final int[] IDS_22 = new int[] {
            2130969441
    };

    /**
     * Sixteen ids, positions 0 to 15. attrIdSet24 lists exactly the same ids in the same order, so
     * an index from either group reads the same attribute in both.
     */
    public static final int[] IDS_23 = new int[] {
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968935, 2130968943, 2130969356, 2130969384
    };

    /**
     * One id, so 0 is its only valid position.
     */
    public static final int[] IDS_24 = new int[] {
            2130969382
    };

    /**
     * The longest IDS_n array, with 62 entries and positions 0 to 61. Indices from 41 to 61 fit no
     * other IDS_n array, so this array's length and order carry the most index constants.
     */
    public static final int[] IDS_25 = new int[] {
            16842766, 16842906, 16843088, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968808, 2130968809, 2130968810, 2130968811, 2130968812, 2130968813, 2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968880, 2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130968886, 2130968954, 2130968955, 2130968956, 2130968957, 2130968961, 2130968962, 2130968963, 2130968964, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969218, 2130969219, 2130969220, 2130969226, 2130969227, 2130969228, 2130969267, 2130969270, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969317, 2130969318, 2130969319
    };

    /**
     * Three ids, positions 0 to 2.
     */
    public static final int[] IDS_26 = new int[] {
            16842804, 2130968877, 2130968878
    };

    // Attribute id arrays and the indices into them used when reading styled attributes.
    public static final int attrValue001 = 14;
    /**
     * Like the ID_n fields, each attrValueNNN is a compile-time constant inlined into its readers.
     * Values above 61 fit only attrIdSet10, the one array in the class with more than 62 entries.
     */
    public static final int attrValue002 = 0;
    public static final int attrValue003 = 0;
    public static final int attrValue004 = 26;
    public static final int attrValue005 = 0;
    public static final int attrValue006 = 15;
    public static final int attrValue007 = 14;
    public static final int attrValue008 = 7;
    public static final int attrValue009 = 27;
    public static final int attrValue010 = 16;
    /**
     * 84 is past the end of every array except attrIdSet10, which has 125 entries, so this index
     * can only be used with that array.
     */
    public static final int attrValue011 = 84;
    public static final int attrValue012 = 2;
    public static final int attrValue013 = 2;
    public static final int attrValue014 = 6;
    public static final int attrValue015 = 13;
    public static final int attrValue016 = 4;
    public static final int attrValue218 = 6;
    public static final int attrValue018 = 12;
    public static final int attrValue019 = 14;
    public static final int attrValue020 = 0;
    /**
     * 124 is exactly the last position of attrIdSet10. Deleting any id from that array leaves this
     * index out of range, and inserting one ahead of the last slot changes which attribute it
     * reads.
     */
    public static final int attrValue021 = 124;
    public static final int attrValue022 = 123;
    public static final int attrValue023 = 1;
    public static final int attrValue024 = 117;
    public static final int attrValue025 = 0;
    public static final int attrValue026 = 2;
    public static final int attrValue219 = 1;
    public static final int attrValue028 = 3;
    public static final int attrValue029 = 11;
    public static final int attrValue030 = 2;
    public static final int attrValue031 = 0;
    public static final int attrValue032 = 5;
    public static final int attrValue033 = 2;
    public static final int attrValue220 = 16;
    public static final int attrValue035 = 13;
    public static final int attrValue036 = 1;
    public static final int attrValue221 = 1;
    public static final int attrValue038 = 1;
    public static final int attrValue039 = 2;
    public static final int attrValue040 = 7;
    public static final int attrValue041 = 0;
    public static final int attrValue042 = 10;
    public static final int attrValue043 = 5;
    public static final int attrValue044 = 2;
    public static final int attrValue045 = 4;
    /**
     * 25 fits only the arrays with more than 25 entries. In this group those are attrIdSet01 (29),
     * attrIdSet25 (30) and attrIdSet10 (125).
     */
    public static final int attrValue046 = 25;
    public static final int attrValue047 = 13;
    public static final int attrValue048 = 0;
    public static final int attrValue049 = 15;
    public static final int attrValue050 = 11;
    public static final int attrValue051 = 2;
    public static final int attrValue052 = 18;
    public static final int attrValue222 = 2;
    public static final int attrValue054 = 10;
    public static final int attrValue055 = 3;
    public static final int attrValue223 = 4;
    public static final int attrValue057 = 10;
    public static final int attrValue058 = 5;
    public static final int attrValue059 = 6;
    public static final int attrValue060 = 15;
    public static final int attrValue061 = 4;
    public static final int attrValue062 = 17;
    public static final int attrValue063 = 3;
    public static final int attrValue064 = 0;
    public static final int attrValue065 = 15;
    public static final int attrValue066 = 6;
    public static final int attrValue067 = 5;
    public static final int attrValue068 = 1;
    public static final int attrValue069 = 0;
    public static final int attrValue070 = 2;
    public static final int attrValue071 = 1;
    public static final int attrValue072 = 26;
    public static final int attrValue073 = 12;
    public static final int attrValue074 = 19;
    public static final int attrValue075 = 1;
    public static final int attrValue076 = 13;
    public static final int attrValue077 = 1;
    public static final int attrValue078 = 0;
    public static final int attrValue079 = 8;
    public static final int attrValue080 = 5;
    public static final int attrValue081 = 1;
    public static final int attrValue082 = 4;
    public static final int attrValue083 = 20;
    public static final int attrValue084 = 20;
    public static final int attrValue085 = 6;
    public static final int attrValue086 = 3;
    public static final int attrValue087 = 5;
    public static final int attrValue088 = 28;
    public static final int attrValue089 = 13;
    public static final int attrValue090 = 2;
    public static final int attrValue091 = 5;
    public static final int attrValue092 = 1;
    public static final int attrValue093 = 11;
    public static final int attrValue094 = 2;
    public static final int attrValue095 = 0;
    public static final int attrValue224 = 7;
    public static final int attrValue097 = 10;
    public static final int attrValue098 = 0;
    public static final int attrValue225 = 21;
    public static final int attrValue100 = 3;
    public static final int attrValue101 = 14;
    public static final int attrValue102 = 12;
    public static final int attrValue226 = 8;
    public static final int attrValue104 = 21;
    public static final int attrValue105 = 0;
    public static final int attrValue106 = 8;
    public static final int attrValue107 = 15;
    public static final int attrValue108 = 9;
    public static final int attrValue109 = 7;
    public static final int attrValue110 = 24;
    public static final int attrValue111 = 9;
    public static final int attrValue112 = 3;
    public static final int attrValue113 = 3;
    public static final int attrValue114 = 9;
    public static final int attrValue115 = 0;
    public static final int attrValue116 = 2;
    public static final int attrValue117 = 0;
    public static final int attrValue118 = 121;
    public static final int attrValue119 = 14;
    public static final int attrValue120 = 3;
    public static final int attrValue227 = 1;
    /**
     * 28 is the last position of attrIdSet01, which has 29 entries.
     */
    public static final int attrValue122 = 28;
    public static final int attrValue123 = 8;
    public static final int attrValue124 = 1;
    public static final int attrValue125 = 114;
    public static final int attrValue126 = 3;
    public static final int attrValue127 = 10;
    public static final int attrValue128 = 122;
    public static final int attrValue129 = 4;
    public static final int attrValue130 = 5;
    public static final int attrValue131 = 7;
    public static final int attrValue132 = 4;
    public static final int attrValue133 = 0;
    public static final int attrValue134 = 7;
    public static final int attrValue135 = 22;
    public static final int attrValue228 = 0;
    public static final int attrValue137 = 5;
    public static final int attrValue138 = 3;
    public static final int attrValue139 = 5;
    public static final int attrValue140 = 12;
    public static final int attrValue141 = 1;
    public static final int attrValue142 = 10;
    public static final int attrValue143 = 4;
    public static final int attrValue144 = 17;
    public static final int attrValue145 = 116;
    public static final int attrValue146 = 10;
    public static final int attrValue147 = 2;
    public static final int attrValue148 = 6;
    public static final int attrValue229 = 4;
    public static final int attrValue150 = 7;
    public static final int attrValue151 = 1;
    public static final int attrValue152 = 0;
    public static final int attrValue153 = 18;
    public static final int attrValue154 = 7;
    public static final int attrValue155 = 8;
    public static final int attrValue156 = 3;
    public static final int attrValue157 = 2;
    public static final int attrValue158 = 12;
    public static final int attrValue159 = 3;
    public static final int attrValue160 = 1;
    public static final int attrValue161 = 1;
    public static final int attrValue162 = 25;
    public static final int attrValue163 = 13;
    public static final int attrValue164 = 3;
    /**
     * 29 is one past attrIdSet01's last position, so among the attrIdSetNN arrays only
     * attrIdSet25, whose last position is 29, and attrIdSet10 can take it.
     */
    public static final int attrValue165 = 29;
    public static final int attrValue166 = 2;
    public static final int attrValue167 = 9;
    public static final int attrValue168 = 12;
    public static final int attrValue169 = 27;
    public static final int attrValue170 = 18;
    public static final int attrValue171 = 14;
    public static final int attrValue172 = 11;
    public static final int attrValue173 = 6;
    public static final int attrValue174 = 0;
    public static final int attrValue175 = 19;
    public static final int attrValue176 = 1;
    public static final int attrValue177 = 9;
    public static final int attrValue178 = 0;
    public static final int attrValue179 = 6;
    public static final int attrValue180 = 11;
    public static final int attrValue181 = 17;
    public static final int attrValue182 = 9;
    public static final int attrValue183 = 4;
    public static final int attrValue184 = 2;
    public static final int attrValue185 = 1;
    public static final int attrValue186 = 118;
    public static final int attrValue187 = 120;
    public static final int attrValue188 = 23;
    public static final int attrValue189 = 16;
    public static final int attrValue190 = 7;
    public static final int attrValue191 = 0;
    public static final int attrValue192 = 22;
    public static final int attrValue193 = 3;
    public static final int attrValue194 = 1;
    public static final int attrValue195 = 3;
    public static final int attrValue196 = 11;
    public static final int attrValue197 = 2;
    public static final int attrValue198 = 17;
    public static final int attrValue199 = 0;
    public static final int attrValue200 = 4;
    public static final int attrValue201 = 4;
    public static final int attrValue202 = 22;
    public static final int attrValue203 = 5;
    public static final int attrValue204 = 2;
    public static final int attrValue205 = 8;
    public static final int attrValue206 = 5;
    public static final int attrValue207 = 3;
    public static final int attrValue208 = 119;
    public static final int attrValue209 = 20;
    public static final int attrValue210 = 3;
    public static final int attrValue211 = 4;
    public static final int attrValue212 = 13;
    public static final int attrValue213 = 8;
    public static final int attrValue214 = 12;
    public static final int attrValue215 = 0;
    public static final int attrValue216 = 0;
    /**
     * Every value from 114 through 124 appears in this group, from attrValue125 holding 114 to
     * attrValue021 holding 124, covering the last eleven positions of attrIdSet10. 84 in
     * attrValue011 is the only other value above 29.
     */
    public static final int attrValue217 = 115;
    /**
     * Three ids, positions 0 to 2. Its first id is also at position 2 of attrIdSet17 and position
     * 1 of attrIdSet16, so one attribute takes three different indices across these arrays.
     */
    public static final int[] attrIdSet28 = { 16842960, 16842994, 16842995 };
    /**
     * Three ids. Its first id is also position 0 of IDS_11.
     */
    public static final int[] attrIdSet27 = { 16842964, 2130968644, 2130968645 };
    /**
     * Five ids, positions 0 to 4.
     */
    public static final int[] attrIdSet26 = { 16842752, 16842970, 2130969197, 2130969200, 2130969386 };
    /**
     * Thirty ids, positions 0 to 29. The run 2130968782 to 2130968787 sits at positions 5 to 10
     * here but at 3 to 8 in attrIdSet01, so indices for these attributes differ by two between the
     * arrays.
     */
    public static final int[] attrIdSet25 = { 16842927, 16843072, 2130968688, 2130968746, 2130968747, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130969104, 2130969105, 2130969145, 2130969153, 2130969173, 2130969174, 2130969224, 2130969313, 2130969314, 2130969315, 2130969403, 2130969405, 2130969406, 2130969407, 2130969408, 2130969409, 2130969410, 2130969411, 2130969412 };
    /**
     * Same sixteen ids, in the same order, as IDS_23.
     */
    public static final int[] attrIdSet24 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968935, 2130968943, 2130969356, 2130969384 };
    /**
     * Fourteen ids, positions 0 to 13.
     */
    public static final int[] attrIdSet23 = { 16843044, 16843045, 16843074, 2130969276, 2130969291, 2130969322, 2130969323, 2130969325, 2130969392, 2130969393, 2130969394, 2130969424, 2130969429, 2130969430 };
    /**
     * Five ids. Its last id, 2130969224, is position 4 here, position 17 in attrIdSet25 and
     * position 22 in attrIdSet01.
     */
    public static final int[] attrIdSet22 = { 16842930, 16843126, 16843131, 16843362, 2130969224 };
    /**
     * Seventeen ids, positions 0 to 16; position 2 holds the only id of IDS_10.
     */
    public static final int[] attrIdSet21 = { 16842970, 16843039, 16843296, 16843364, 2130968738, 2130968773, 2130968831, 2130968949, 2130968977, 2130969019, 2130969234, 2130969235, 2130969257, 2130969258, 2130969312, 2130969320, 2130969446 };
    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrIdSet20 = { 2130969195, 2130969201 };
    /**
     * Three ids, positions 0 to 2.
     */
    public static final int[] attrIdSet19 = { 16843126, 16843465, 2130969192 };
    /**
     * Nine ids, positions 0 to 8.
     */
    public static final int[] attrIdSet18 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969229, 2130969311 };
    /**
     * Twenty-three ids, positions 0 to 22.
     */
    public static final int[] attrIdSet17 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968607, 2130968609, 2130968617, 2130968781, 2130968975, 2130968976, 2130969179, 2130969272, 2130969420 };
    /**
     * Six ids, positions 0 to 5.
     */
    public static final int[] attrIdSet16 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrIdSet15 = { 16843436, 16843437 };
    /**
     * Four ids; its first is the only entry of attrIdSet02, so position 0 reads the same attribute
     * in both.
     */
    public static final int[] attrIdSet14 = { 16842931, 16842996, 16842997, 16843137 };
    /**
     * Nine ids, positions 0 to 8.
     */
    public static final int[] attrIdSet13 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968840, 2130968842, 2130969152, 2130969273 };
    /**
     * Four ids, positions 0 to 3.
     */
    public static final int[] attrIdSet12 = { 16843015, 2130968687, 2130968694, 2130968695 };
    /**
     * One id, so only position 0 is valid.
     */
    public static final int[] attrIdSet11 = { 2130968615 };
    /**
     * The longest array in the class, with 125 entries and positions 0 to 124. The attrValueNNN
     * values above 61 can only index this array.
     */
    public static final int[] attrIdSet10 = { 16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968610, 2130968611, 2130968612, 2130968613, 2130968614, 2130968627, 2130968665, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968692, 2130968693, 2130968706, 2130968713, 2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968764, 2130968765, 2130968772, 2130968795, 2130968836, 2130968837, 2130968838, 2130968841, 2130968843, 2130968862, 2130968863, 2130968865, 2130968866, 2130968867, 2130968965, 2130968980, 2130969089, 2130969090, 2130969091, 2130969092, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969202, 2130969203, 2130969204, 2130969223, 2130969225, 2130969236, 2130969238, 2130969239, 2130969240, 2130969259, 2130969260, 2130969261, 2130969262, 2130969289, 2130969290, 2130969324, 2130969367, 2130969369, 2130969370, 2130969371, 2130969373, 2130969374, 2130969375, 2130969376, 2130969379, 2130969380, 2130969415, 2130969416, 2130969417, 2130969418, 2130969444, 2130969456, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461, 2130969462, 2130969463, 2130969464, 2130969465 };
    /**
     * Twenty-one ids, positions 0 to 20.
     */
    public static final int[] attrIdSet09 = { 16842804, 2130968628, 2130968629, 2130968630, 2130968631, 2130968632, 2130968852, 2130968853, 2130968854, 2130968855, 2130968857, 2130968858, 2130968859, 2130968860, 2130968911, 2130968935, 2130968943, 2130969017, 2130969087, 2130969356, 2130969384 };
    /**
     * Seven ids, positions 0 to 6.
     */
    public static final int[] attrIdSet08 = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    /**
     * Four ids, positions 0 to 3.
     */
    public static final int[] attrIdSet07 = { 16843074, 2130969398, 2130969399, 2130969400 };
    /**
     * Four ids, positions 0 to 3.
     */
    public static final int[] attrIdSet06 = { 16843033, 2130969292, 2130969401, 2130969402 };
    /**
     * Eight ids, positions 0 to 7.
     */
    public static final int[] attrIdSet05 = { 16842994, 2130968689, 2130968690, 2130969093, 2130969094, 2130969172, 2130969277, 2130969279 };
    /**
     * Six ids, all also in attrIdSet01 but at other positions. For example, 2130968953 is position
     * 3 here and position 13 there.
     */
    public static final int[] attrIdSet04 = { 2130968634, 2130968642, 2130968745, 2130968953, 2130969316, 2130969413 };
    /**
     * One id, so only position 0 is valid.
     */
    public static final int[] attrIdSet03 = { 16843071 };
    /**
     * One id; it is also position 0 of attrIdSet14.
     */
    public static final int[] attrIdSet02 = { 16842931 };
    /**
     * Twenty-nine ids, positions 0 to 28, with 28 held by attrValue122 as the last usable index.
     */
    public static final int[] attrIdSet01 = { 2130968634, 2130968642, 2130968643, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968823, 2130968839, 2130968840, 2130968868, 2130968953, 2130968959, 2130968965, 2130968966, 2130968969, 2130968981, 2130968996, 2130969104, 2130969175, 2130969224, 2130969232, 2130969233, 2130969313, 2130969316, 2130969403, 2130969413 };
}
