/*
 * Declares the one send method that analytics backends implement, plus the event value that
 * VMAnalyticManager builds for each provider and passes to it. VMEvent carries a name, its own
 * parameter list, a list of provider-wide common parameters and an importance flag. It can be
 * shown as a debug string, as a URL-style query string with each value truncated and URL-encoded,
 * or as a versioned JSON object. It also round-trips through a Parcel. EventWithNum pairs an event
 * with a long number for parceling, and BaseVMAnalyticProvider is a base class that concrete
 * providers extend.
 */
package com.norvenia.photolab.utils.vmanalytics;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.norvenia.photolab.utils.vmanalytics.VMAnalyticManager.Param;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IVMAnalyticProvider {
	static abstract class BaseVMAnalyticProvider implements IVMAnalyticProvider {
		private Map<String, String> eventParams;
		private Map<String, String> commonParams;

		/**
		 * Both maps start empty and are private, so subclasses cannot reach them directly.
		 */
		public BaseVMAnalyticProvider() {
			eventParams = new HashMap<String, String>();
			commonParams = new HashMap<String, String>();
		}
	}

    class EventWithNum implements Parcelable {
        public final VMEvent event;
        public final long number;

        public EventWithNum(final VMEvent event, final long number) {
            this.event = event;
            this.number = number;
        }

        /**
         * Reads fields in the order writeToParcel wrote them: the event first, then the number.
         */
        private EventWithNum(final Parcel in) {
            this.event = in.readParcelable(VMEvent.class.getClassLoader());
            this.number = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(event, flags);
            dest.writeLong(number);
        }

        public static final Parcelable.Creator<EventWithNum> CREATOR = new Parcelable.Creator<EventWithNum>() {

            @Override
            public EventWithNum createFromParcel(Parcel source) {
                return fromParcel(source);
            }

            @Override
            public EventWithNum[] newArray(int size) {
                return newArrayOf(size);
            }

            public EventWithNum fromParcel(Parcel source) {
                return new EventWithNum(source);
            }

            public EventWithNum[] newArrayOf(int size) {
                return new EventWithNum[size];
            }
        };
    }

    class VMEvent implements Parcelable {
		public final String name;

		/**
		 * Multi-line debug form: the name, then params, then common params only when that list is
		 * non-null, then the importance flag.
		 */
		public String toString() {
			String str = new String();
			str += "event " + name;
			str += "\nParams = {" + params.toString() + "}";
			if (commonParams != null) {
				str += "\nCommonParams = {" + commonParams.toString() + "}";
			}

            str += "\nImportant = " + important;

			return str;
		}

		List<Param> params;

		final boolean important;
		List<Param> commonParams;

		VMEvent(String name, List<Param> params, List<Param> commonParams, boolean important) {
			this.name = name;
			this.params = params;
			this.commonParams = commonParams;
            this.important = important;
		}

        /**
         * Mirror of writeToParcel: the name, then importance as an int (non-zero means true), then
         * each list as a count followed by key and value strings. Lists read here are never null,
         * and a list is empty when its count is zero.
         */
        private VMEvent(final Parcel in) {
            name = in.readString();
            important = in.readInt() != 0;

            int psize = in.readInt();
            params = new ArrayList<Param>();
            for (int i = 0; i < psize; i++) {
                params.add(new Param(in.readString(), in.readString()));
            }

            int csize = in.readInt();
            commonParams = new ArrayList<Param>();
            for (int i = 0; i < csize; i++) {
                commonParams.add(new Param(in.readString(), in.readString()));
            }
        }

		/**
		 * With id 2 the separator is "[2]=", and with a negative id it is plain "=". For example,
		 * name "photo saved" with param mode="full screen" and id -1 gives
		 * "event=photo_saved&mode=full+screen". Params whose trimmed value is empty are left out.
		 */
		final String toLogString(final int id) {
			final String equals = id >= 0 ? ("[" + String.valueOf(id) + "]=") : "=";

			StringBuilder sb = new StringBuilder();
			sb.append("event").append(equals).append(name);
			for (Param param: params) {
				String value = param.value.trim();
				if (!TextUtils.isEmpty(value)) {
					sb.append("&" + param.key).append(equals).append(encodeValue(value));
				}
			}

			// Encoded values hold no spaces, so this replacement only affects spaces in the event
			// name and the parameter keys.
			return sb.toString().replace(' ', '_');
		}

		/**
		 * Keeps only the first 256 characters before encoding, so the encoded result can be longer
		 * than 256 once characters expand to %XX escapes.
		 */
		static String encodeValue(String params) {
			if (params == null) {
				return null;
			}

			if (params.length() > 256) {
				params = params.substring(0, 256);
			}

			return urlEncode(params);
		}

		private static String urlEncode(String string) {
			String encoded;

			try {
				// Encodes as UTF-8. If that throws, the error is reported to Firebase Crash and
				// the one-argument platform-default encode is tried. If that also fails, the
				// literal "encode_error" is returned instead of throwing.
				encoded = string == null ? null : URLEncoder.encode(string, "utf-8");
			} catch (Throwable t) {
				FirebaseCrash.report(t);
				t.printStackTrace();

				try {
					encoded = URLEncoder.encode(string);
				} catch (Throwable t2) {
					FirebaseCrash.report(t2);
					t2.printStackTrace();

					encoded = "encode_error";
				}
			}

			return encoded;
		}

		/**
		 * Produces {"v":1,"event":name,"params":{...,"important":bool},"common_params":{...}} with
		 * each value trimmed. Because "important" is put after the event params, it replaces any
		 * event param that uses the same key.
		 */
		public JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();

			// protocol v1
			json.put("v", 1);

			json.put("event", name);

			JSONObject jsonParams = new JSONObject();
			for (Param p : params) {
				String val = p.value.trim();
				if (val != null) {
					jsonParams.put(p.key, val);
				}
			}

            jsonParams.put("important", important);
			json.put("params", jsonParams);

			JSONObject jsonCommonParams = new JSONObject();
			for (Param p : commonParams) {
				String val = p.value.trim();
				if (val != null) {
					jsonCommonParams.put(p.key, val);
				}
			}

			json.put("common_params", jsonCommonParams);

			return json;
		}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the Parcel constructor exactly: name, importance as 1 or
            // 0, then each list as its size followed by key and value strings.
            dest.writeString(name);
            dest.writeInt(important ? 1 : 0);
            if (params != null) {
                dest.writeInt(params.size());
                for (Param param : params) {
                    dest.writeString(param.key);
                    dest.writeString(param.value);
                }
            }

            if (commonParams != null) {
                dest.writeInt(commonParams.size());
                for (Param param : commonParams) {
                    dest.writeString(param.key);
                    dest.writeString(param.value);
                }
            }
        }

        public static final Parcelable.Creator<VMEvent> CREATOR = new Parcelable.Creator<VMEvent>() {

            @Override
            public VMEvent createFromParcel(Parcel source) {
                return fromParcel(source);
            }

            @Override
            public VMEvent[] newArray(int size) {
                return newArrayOf(size);
            }

            public VMEvent fromParcel(Parcel source) {
                return new VMEvent(source);
            }

            public VMEvent[] newArrayOf(int size) {
                return new VMEvent[size];
            }
        };
    }

	/**
	 * immediately is passed through unchanged from dispatchEvent.
	 */
	public void send(VMEvent event, final boolean immediately);
}
