package app.purchase;

// Styleable attribute indices and the attribute id arrays they index into.
public final class ResourceIds {
    /**
     * Each ID_ constant is a position within one of the IDS_ arrays below, not an attribute id
     * itself. It reads a value from the typed array returned when that IDS_ array is passed to
     * obtainStyledAttributes. It must stay below the length of the array it goes with, or the read
     * goes out of bounds.
     */
    public static final int ID_1 = 26;
    public static final int ID_2 = 43;
    /**
     * Zero is a valid index here, meaning the first attribute of its array. Many constants share
     * small values such as 0, 1 and 2 because each array counts from zero on its own.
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
    public static final int ID_14 = 30;
    public static final int ID_15 = 5;
    public static final int ID_16 = 1;
    public static final int ID_17 = 4;
    public static final int ID_18 = 0;
    public static final int ID_19 = 2;
    public static final int ID_20 = 10;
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
     * 61 is the largest index in this class. Only IDS_25, with 62 entries, is long enough to hold
     * it. Any index above 40 can only belong to that array.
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
    public static final int ID_230 = 8;

    /**
     * Each array lists attribute resource ids for one styleable, in ascending order. Keep that
     * order. Inserting, removing or reordering an entry shifts the position of every later
     * attribute, and every ID_ index that points past it would then read the wrong attribute.
     */
    public static final int[] IDS_1 = new int[] {
            2130969082, 2130969083
    };

    /**
     * The smaller values in these arrays sit in a lower id range than the larger ones. They always
     * come first because the entries are sorted numerically.
     */
    public static final int[] IDS_2 = new int[] {
            16843840, 2130968644, 2130968655, 2130968656, 2130968657, 2130968658, 2130968659, 2130968661, 2130968662, 2130968663, 2130968948, 2130969267, 2130969270
    };

    /**
     * Several ids, such as 2130969267 and 2130969270, appear in many arrays. Each occurrence still
     * has its own index within its own array, so one index constant cannot serve two arrays unless
     * both place the id at the same position.
     */
    public static final int[] IDS_3 = new int[] {
            16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968709, 2130968710, 2130968711, 2130968712, 2130968714, 2130968715, 2130968716, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968729, 2130968730, 2130968731, 2130968733, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968743, 2130968744, 2130968879, 2130968958, 2130968970, 2130968974, 2130969248, 2130969267, 2130969270, 2130969274, 2130969381, 2130969385
    };

    public static final int[] IDS_4 = new int[] {
            2130968708, 2130968725, 2130968726, 2130968727, 2130969263, 2130969280, 2130969281
    };

    public static final int[] IDS_5 = new int[] {
            2130968653, 2130968654
    };

    public static final int[] IDS_6 = new int[] {
            16842766, 2130968644, 2130968645, 2130968664, 2130968868, 2130968879, 2130968904, 2130968905, 2130968958, 2130968968, 2130969148, 2130969230, 2130969248, 2130969267, 2130969270, 2130969274, 2130969440
    };

    /**
     * A one-element array has only index 0. Any index paired with it must be 0.
     */
    public static final int[] IDS_7 = new int[] {
            2130968653
    };

    public static final int[] IDS_8 = new int[] {
            2130969005, 2130969088
    };

    public static final int[] IDS_9 = new int[] {
            16843017, 16843264, 2130968945
    };

    public static final int[] IDS_10 = new int[] {
            16843296
    };

    public static final int[] IDS_11 = new int[] {
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968644, 2130968645, 2130968802, 2130968868, 2130968969, 2130968971, 2130968972, 2130968973, 2130968975, 2130968976, 2130969248, 2130969267, 2130969270, 2130969309, 2130969310
    };

    public static final int[] IDS_12 = new int[] {
            16843277, 2130968826, 2130968827, 2130968828, 2130968829, 2130969237, 2130969466, 2130969467, 2130969468
    };

    public static final int[] IDS_13 = new int[] {
            16843191, 16843192, 16843193, 16843194, 2130968989, 2130968998, 2130968999, 2130969006, 2130969007, 2130969011
    };

    /**
     * IDS_14 and IDS_15 hold the same two ids but are separate array objects. An index written for
     * one gives the same result with the other only while their contents stay equal.
     */
    public static final int[] IDS_14 = new int[] {
            2130968694, 2130969441
    };

    public static final int[] IDS_15 = new int[] {
            2130968694, 2130969441
    };

    public static final int[] IDS_16 = new int[] {
            2130969267, 2130969270
    };

    /**
     * IDS_18 is IDS_17 with one smaller id in front. The shared ids therefore sit one position
     * later here, for example 2130969087 at index 2 rather than 1.
     */
    public static final int[] IDS_17 = new int[] {
            16844159, 2130969087
    };

    public static final int[] IDS_18 = new int[] {
            16842804, 16844159, 2130969087
    };

    public static final int[] IDS_19 = new int[] {
            2130968660
    };

    public static final int[] IDS_20 = new int[] {
            2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968803, 2130968804, 2130968805, 2130968806, 2130968807
    };

    public static final int[] IDS_21 = new int[] {
            16843039, 2130968608, 2130968620, 2130968641, 2130968644, 2130968645, 2130968868, 2130969144
    };

    public static final int[] IDS_22 = new int[] {
            2130969441
    };

    public static final int[] IDS_23 = new int[] {
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968935, 2130968943, 2130969356, 2130969384
    };

    public static final int[] IDS_24 = new int[] {
            2130969382
    };

    /**
     * This is the longest array, with 62 entries. Indices 0 through 61 are valid for it.
     */
    public static final int[] IDS_25 = new int[] {
            16842766, 16842906, 16843088, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968808, 2130968809, 2130968810, 2130968811, 2130968812, 2130968813, 2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968880, 2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130968886, 2130968954, 2130968955, 2130968956, 2130968957, 2130968961, 2130968962, 2130968963, 2130968964, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969218, 2130969219, 2130969220, 2130969226, 2130969227, 2130969228, 2130969267, 2130969270, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969317, 2130969318, 2130969319
    };

    /**
     * Three entries, so the only valid indices are 0, 1 and 2.
     */
    public static final int[] IDS_26 = new int[] {
            16842804, 2130968877, 2130968878
    };
}
