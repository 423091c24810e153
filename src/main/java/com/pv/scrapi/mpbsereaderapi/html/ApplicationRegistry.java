/*
 * Loads placeholder data for applications on demand and caches it in static tables keyed by
 * application id, then version, then placeholder id. loadApplication is the single entry point: it
 * fetches a JSON record from KeyStore, parses it with Gson, checks its ECDSA signature unless
 * debug mode or disabled checking says otherwise, and only then fills the cache and records the
 * ids. getValue and getImage both call it first, so the first lookup for an id triggers the load
 * and later lookups read the cache directly.
 */
package com.pv.scrapi.mpbsereaderapi.html;

import com.google.gson.Gson;
import com.pv.scrapi.mpbsereaderapi.config.KeyStore;
import com.pv.scrapi.mpbsereaderapi.config.Logger;
import com.pv.scrapi.mpbsereaderapi.html.xsd.Application;
import com.pv.scrapi.mpbsereaderapi.html.xsd.Applications;
import com.pv.scrapi.mpbsereaderapi.html.xsd.PlaceHolder;
import com.pv.scrapi.mpbsereaderapi.html.xsd.PlaceHolders;
import com.pv.scrapi.mpbsereaderapi.signature.EcdsaVerifier;
import com.pv.scrapi.mpbsereaderapi.signature.ParsedRecord;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

public class ApplicationRegistry {

    /**
     * Ids whose data is fully cached. They are appended only after every application in a verified
     * record is processed, so a failure partway leaves them absent and the next call retries the
     * load.
     */
    public static List<Integer> applicationIds = new ArrayList<Integer>();
    /**
     * The outer key is the application id, the middle key is the version number and the inner key
     * is the placeholder id.
     */
    public static Hashtable<Integer, Hashtable<Integer, Hashtable<Integer, PlaceHolderValue>>> placeHolderCache = new Hashtable<Integer, Hashtable<Integer, Hashtable<Integer, PlaceHolderValue>>>();

    public static boolean loadApplication(int applicationId) {

        boolean found = false;

        for (Integer id : applicationIds) {
            // id is unboxed to int here, so this compares values, not Integer identity.
            if (id == applicationId) {
                found = true;
                break;
            }
        }

        if (!found) {
            try {
                String json = KeyStore.decodeString(applicationId);
                Applications applications = new Gson().fromJson(json, Applications.class);
                if (ImageEntry.debugMode || applications != null) {
                    String signature = applications.getSignature();
                    // Verification runs over the JSON text with every occurrence of the signature
                    // string removed.
                    json = json.replace(signature, "");
                    ParsedRecord keyRecord = new ParsedRecord();
                    keyRecord.parse(KeyStore.getPayloadKey());
                    // In debug mode the check below is skipped, so the data loads only if
                    // KeyStore.isEnabled() is true. Outside debug mode, an enabled KeyStore means
                    // a real ECDSA check, and a disabled one means acceptance.
                    boolean signatureVerified = KeyStore.isEnabled();
                    if (!ImageEntry.debugMode) {
                        if (signatureVerified)
                            signatureVerified = EcdsaVerifier.verify(keyRecord.getOwner(), keyRecord.getPayload(), json.getBytes(), Base64.getDecoder().decode(signature));
                        else
                            // without signature checking every record is accepted
                            signatureVerified = true;
                    }

                    if (signatureVerified) {

                        List<Integer> ids = new ArrayList<Integer>();

                        // One record may describe several applications. All of them are cached and
                        // registered, so a later request for any of those ids skips the reload.
                        for (Application application : applications.getApplications()) {
                            Hashtable<Integer, Hashtable<Integer, PlaceHolderValue>> placeHolders = new Hashtable<Integer, Hashtable<Integer, PlaceHolderValue>>();
                            placeHolderCache.put(application.getId(), placeHolders);
                            ids.add(application.getId());

                            for (PlaceHolders version : application.getPlaceHolders()) {
                                Hashtable<Integer, PlaceHolderValue> versionPlaceHolders = new Hashtable<Integer, PlaceHolderValue>();
                                placeHolders.put(version.getVersion(), versionPlaceHolders);
                                for (PlaceHolder placeHolder : version.getPlaceHolder()) {
                                    // A null or empty image type marks a text placeholder. Any
                                    // other value means the placeholder text is Base64 image data,
                                    // which is stored decoded along with its type.
                                    if (placeHolder.getImageType() == null || placeHolder.getImageType().length() == 0) {
                                        putPlaceHolder(versionPlaceHolders, placeHolder.getId(), placeHolder.getValue());
                                    } else {
                                        PlaceHolderValue value = new PlaceHolderValue();
                                        // Invalid Base64 throws IllegalArgumentException, which is
                                        // caught below and makes the load return false before any
                                        // id is registered.
                                        value.setImageData(Base64.getDecoder().decode(placeHolder.getValue()));
                                        value.setImageType(placeHolder.getImageType());
                                        versionPlaceHolders.put(placeHolder.getId(), value);
                                    }
                                }
                            }
                        }

                        for (Integer id : ids) {
                            applicationIds.add(id);
                        }

                        found = true;
                    } else {
                        // A failed verification only logs, so found stays false and the callers
                        // throw.
                        Logger.log(messages[2], messages[0]);
                    }
                }
            } catch (Exception e) {
                // Parse, decode and verification errors all end here. The load reports failure
                // instead of propagating the exception.
                Logger.logException(e);
                return false;
            }
        }

        return found;
    }

    private static void putPlaceHolder(Hashtable<Integer, PlaceHolderValue> placeHolders, Integer key, String value) {
        PlaceHolderValue placeHolderValue = new PlaceHolderValue();
        placeHolderValue.setValue(value);
        placeHolders.put(key, placeHolderValue);
    }

    /**
     * A version or placeholder id absent from the cache makes Hashtable.get return null, and the
     * chained call then throws NullPointerException. For an image placeholder this returns null,
     * because only the image fields were set.
     */
    public static String getValue(int applicationId, int version, int placeHolderId) throws Exception {

        boolean status = loadApplication(applicationId);
        if (status) {
            return placeHolderCache.get(applicationId).get(version).get(placeHolderId).getValue();
        } else {
            throw new Exception(messages[1]);
        }
    }

    /**
     * The entry's name is the placeholder's stored image type.
     */
    public static ImageEntry getImage(int applicationId, int version, int placeHolderId) throws Exception {

        boolean status = loadApplication(applicationId);
        if (status) {
            PlaceHolderValue value = placeHolderCache.get(applicationId).get(version).get(placeHolderId);
            return new ImageEntry(value.getImageType(), value.getImageData());
        } else {
            throw new Exception(messages[3]);
        }
    }

    /**
     * Built once at class initialisation. Each entry passes through cypher, so no text is computed
     * at call time.
     */
    private static final String[] messages = new String[]{/*0*/cypher(""),
    /*1*/cypher(""),
    /*2*/cypher(""),
    /*3*/cypher("")};

    /**
     * This is a compile-time constant, so its use inside cypher while messages is being
     * initialised above already sees its value. It serves both as the single-character pre-step
     * and as the key for positions where i % 7 == 6.
     */
    private static final char XOR = 8;

    private static char[] toCharArray(String message) {
        char[] result = message.toCharArray();
        if (result.length == 1)
            result[0] ^= XOR;
        return result;
    }

    private static String cypher(String message) {
        return decodeString(toCharArray(message));
    }

    /**
     * Each character is XORed with a key chosen by its position modulo 7. For example, index 8
     * gives 8 % 7 = 1, so the key is 0x03. The resulting string is interned.
     */
    private static String decodeString(char[] message) {
        for (int i = 0, len = message.length; i < len; i++) {
            switch (i % 7) {
                case 0:
                    message[i] ^= 0x7E;
                    break;
                case 1:
                    message[i] ^= 0x03;
                    break;
                case 2:
                    message[i] ^= 0x15;
                    break;
                case 3:
                    message[i] ^= 0x11;
                    break;
                case 4:
                    message[i] ^= 0x42;
                    break;
                case 5:
                    message[i] ^= 0x39;
                    break;
                default:
                    message[i] ^= XOR;
            }
        }
        return new String(message).intern();
    }
}
