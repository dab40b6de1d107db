/*
 * Enums describing an image request: where the image comes from, whether it adds or edits, and
 * whether it targets a background or a sticker. Each converts to and from its ordinal for Bundle
 * extras under its EXTRA key. Each also converts to and from a bit flag. The three enums use
 * separate bit ranges, so their flags can be OR-ed into one int.
 */
package com.norvenia.stickers.models;

public class Retake {

    public static enum ResultType {
        CAMERA,
        GALLERY,
        STICKER,
        BG_COLLECTION;

        public static final String EXTRA = "EXTRA_RESULT_TYPE";

        public int getInt() {
            return getInt(this);
        }

        public static int getInt(ResultType type) {
            return type.ordinal();
        }

        /**
         * Both actions offer the same camera and gallery pair.
         */
        static ResultType[] getAvailable(ActionType actionType) {
            switch (actionType) {
                case ADD_NEW:
                    return new ResultType[]{CAMERA, GALLERY};
                case EDIT:
                    return new ResultType[]{CAMERA, GALLERY};
                default:
                    return null;
            }
        }

        int getResId() {
            switch (this) {
                case CAMERA:
                    break;
                case GALLERY:
                    break;
            }
            return 0;
        }

        /**
         * Position 0 gives CAMERA and 1 gives GALLERY; any other position throws
         * ArrayIndexOutOfBoundsException.
         */
        static ResultType fromSpinner(ActionType action, int position) {
            return getAvailable(action)[position];
        }


        /**
         * Relies on declaration order, so reordering constants changes the meaning of stored ints;
         * an out-of-range int throws.
         */
        public static ResultType fromInt(int position) {
            return ResultType.values()[position];
        }

        public int getFlag() {
            switch (this) {
                case CAMERA:
                    return 0x100;
                case GALLERY:
                    return 0x200;
                case STICKER:
                    return 0x400;
                case BG_COLLECTION:
                    return 0x800;
            }
            return 0x0;
        }

        /**
         * Checks flags in declaration order and returns the first match, or null if none is set;
         * for example, 0x300 gives CAMERA.
         */
        public static ResultType fromFlag(int flags) {
            ResultType type = null;
            if ((CAMERA.getFlag() & flags) != 0) {
                type = CAMERA;
            } else if ((GALLERY.getFlag() & flags) != 0) {
                type = GALLERY;
            } else if ((STICKER.getFlag() & flags) != 0) {
                type = STICKER;
            } else if ((BG_COLLECTION.getFlag() & flags) != 0) {
                type = BG_COLLECTION;
            }
            return type;
        }
    }


    public static enum ActionType {
        ADD_NEW,
        EDIT;

        public static final String EXTRA = "EXTRA_ACTION_TYPE";

        public int getInt() {
            return getInt(this);
        }

        public static int getInt(ActionType type) {
            return type.ordinal();
        }

        /**
         * Inverse of getInt; an out-of-range value throws ArrayIndexOutOfBoundsException.
         */
        public static ActionType fromInt(int position) {
            return ActionType.values()[position];
        }

        public int getFlag() {
            switch (this) {
                case ADD_NEW:
                    return 0x10;
                case EDIT:
                    return 0x20;
            }
            return 0x0;
        }

        /**
         * Bits from the other enums are ignored; for example, 0x12 gives ADD_NEW.
         */
        public static ActionType fromFlag(int flags) {
            ActionType type = null;
            if ((ADD_NEW.getFlag() & flags) != 0) {
                type = ActionType.ADD_NEW;
            } else if ((ActionType.EDIT.getFlag() & flags) != 0) {
                type = ActionType.EDIT;
            }

            return type;
        }
    }

    public static enum TargetType {
        BG,
        STICKER;

        public static final String EXTRA = "EXTRA_TARGET_TYPE";

        public int getInt() {
            return getInt(this);
        }

        public static int getInt(TargetType type) {
            return type.ordinal();
        }

        public static TargetType fromInt(int position) {
            return TargetType.values()[position];
        }

        public int getFlag() {
            switch (this) {
                case BG:
                    return 0x01;
                case STICKER:
                    return 0x02;
            }
            return 0x0;
        }

        /**
         * For example, 0x21 gives BG; returns null when neither 0x01 nor 0x02 is set.
         */
        public static TargetType fromFlag(int flags) {
            TargetType type = null;
            if ((BG.getFlag() & flags) != 0) {
                type = TargetType.BG;
            } else if ((STICKER.getFlag() & flags) != 0) {
                type = TargetType.STICKER;
            }
            return type;
        }
    }

}
