/*
 * Builds Google Custom Search image-query URIs, parses the JSON reply for a picture link, and
 * tests whether an ImageView still shows a given drawable resource. A caller builds the request
 * with getUri, fetches it, then passes the response body to extractImages, which returns at most
 * one link. checkImageResource stands apart and compares the view's current drawable with a
 * resource. All state is static: the endpoint and the key fields that getUri chooses among on each
 * call.
 */
package simon.kaelae.tvrecommendation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains method for
 * 1. Converting raw String to URI
 * 2. Extracting images from JSON string
 */
public final class Utils {

    /**
     * Endpoint of the Custom Search JSON API. getUri copies it and adds every query parameter, so
     * the constant carries none itself.
     */
    private static final String BASEURL = "https://www.googleapis.com/customsearch/v1";

    /**
     * Keys 21 to 57 are read only by getUri, which picks one per call from the current time. key57
     * also covers the residues that no branch names.
     */
    static String key21 = "YOUR_API_KEY_21";
    static String key22 = "YOUR_API_KEY_22";
    static String key23 = "YOUR_API_KEY_23";
    static String key24 = "YOUR_API_KEY_24";
    static String key25 = "YOUR_API_KEY_25";
    static String key26 = "YOUR_API_KEY_26";
    static String key27 = "YOUR_API_KEY_27";
    static String key28 = "YOUR_API_KEY_28";
    static String key29 = "YOUR_API_KEY_29";
    static String key30 = "YOUR_API_KEY_30";
    static String key31 = "YOUR_API_KEY_31";
    static String key32 = "YOUR_API_KEY_32";
    static String key33 = "YOUR_API_KEY_33";
    static String key34 = "YOUR_API_KEY_34";
    static String key35 = "YOUR_API_KEY_35";
    static String key36 = "YOUR_API_KEY_36";
    static String key37 = "YOUR_API_KEY_37";
    static String key38 = "YOUR_API_KEY_38";
    static String key39 = "YOUR_API_KEY_39";
    static String key40 = "YOUR_API_KEY_40";
    static String key41 = "YOUR_API_KEY_41";
    static String key42 = "YOUR_API_KEY_42";
    static String key43 = "YOUR_API_KEY_43";
    static String key44 = "YOUR_API_KEY_44";
    static String key45 = "YOUR_API_KEY_45";
    static String key46 = "YOUR_API_KEY_46";
    static String key47 = "YOUR_API_KEY_47";
    static String key48 = "YOUR_API_KEY_48";
    static String key49 = "YOUR_API_KEY_49";
    static String key50 = "YOUR_API_KEY_50";
    static String key51 = "YOUR_API_KEY_51";
    static String key52 = "YOUR_API_KEY_52";
    static String key53 = "YOUR_API_KEY_53";
    static String key54 = "YOUR_API_KEY_54";
    static String key55 = "YOUR_API_KEY_55";
    static String key56 = "YOUR_API_KEY_56";
    static String key57 = "YOUR_API_KEY_57";

    /**
     * Keys 1 to 20 follow the same numbering: a time residue of n selects keyN.
     */
    static String key1 = "YOUR_API_KEY_1";
    static String key2 = "YOUR_API_KEY_2";
    static String key3 = "YOUR_API_KEY_3";
    static String key4 = "YOUR_API_KEY_4";
    static String key5 = "YOUR_API_KEY_5";
    static String key6 = "YOUR_API_KEY_6";
    static String key7 = "YOUR_API_KEY_7";
    static String key8 = "YOUR_API_KEY_8";
    static String key9 = "YOUR_API_KEY_9";
    static String key10 = "YOUR_API_KEY_10";
    static String key11 = "YOUR_API_KEY_11";
    static String key12 = "YOUR_API_KEY_12";
    static String key13 = "YOUR_API_KEY_13";
    static String key14 = "YOUR_API_KEY_14";
    static String key15 = "YOUR_API_KEY_15";
    static String key16 = "YOUR_API_KEY_16";
    static String key17 = "YOUR_API_KEY_17";
    static String key18 = "YOUR_API_KEY_18";
    static String key19 = "YOUR_API_KEY_19";
    static String key20 = "YOUR_API_KEY_20";

    /**
     * Prevents instantiation of this utility class.
     */
    private Utils() {

    }

    /**
     * Turn Raw String into a Uri builder for an image search
     *
     * @param tvName raw String before converted
     * @return a Uri.Builder with the search parameters
     */

    public static Uri.Builder getUri(String tvName) {
        // get Uri objects from the API Url to create a URI
        Uri baseUri = Uri.parse(BASEURL);

        // convert Uri to Uri builder for building the complete Uri with
        // parameter
        Uri.Builder buildUri = baseUri.buildUpon();

        // add TV name as Search parameter to Uri
        buildUri.appendQueryParameter("q", tvName + " logo");

        // add search engine ID as second parameter;(cx=...)
        buildUri.appendQueryParameter("cx", "YOUR_SEARCH_ENGINE_ID");

        // add searchType as Image
        buildUri.appendQueryParameter("searchType", "image");

        // pick a key based on the current time
        long i = System.currentTimeMillis() % 58L;

        // add Key as final parameter
        if (i == 1) {
            // Residues 1 to 56 map straight to the key with that number; for example a clock of
            // 1000 ms gives 1000 % 58 = 14 and so key14.
            buildUri.appendQueryParameter("key", key1);
        } else if ((i == 2)) {
            buildUri.appendQueryParameter("key", key2);
        } else if (i == 3) {
            buildUri.appendQueryParameter("key", key3);
        } else if (i == 4) {
            buildUri.appendQueryParameter("key", key4);
        } else if (i == 5) {
            buildUri.appendQueryParameter("key", key5);
        } else if (i == 6) {
            buildUri.appendQueryParameter("key", key6);
        } else if (i == 7) {
            buildUri.appendQueryParameter("key", key7);
        } else if (i == 8) {
            buildUri.appendQueryParameter("key", key8);
        } else if (i == 9) {
            buildUri.appendQueryParameter("key", key9);
        } else if (i == 10) {
            buildUri.appendQueryParameter("key", key10);
        } else if (i == 11) {
            buildUri.appendQueryParameter("key", key11);
        } else if (i == 12) {
            buildUri.appendQueryParameter("key", key12);
        } else if (i == 13) {
            buildUri.appendQueryParameter("key", key13);
        } else if (i == 14) {
            buildUri.appendQueryParameter("key", key14);
        } else if (i == 15) {
            buildUri.appendQueryParameter("key", key15);
        } else if (i == 16) {
            buildUri.appendQueryParameter("key", key16);
        } else if (i == 17) {
            buildUri.appendQueryParameter("key", key17);
        } else if (i == 18) {
            buildUri.appendQueryParameter("key", key18);
        } else if (i == 19) {
            buildUri.appendQueryParameter("key", key19);
        } else if (i == 20) {
            buildUri.appendQueryParameter("key", key20);
        } else if (i == 21) {
            buildUri.appendQueryParameter("key", key21);
        } else if (i == 22) {
            buildUri.appendQueryParameter("key", key22);
        } else if (i == 23) {
            buildUri.appendQueryParameter("key", key23);
        } else if (i == 24) {
            buildUri.appendQueryParameter("key", key24);
        } else if (i == 25) {
            buildUri.appendQueryParameter("key", key25);
        } else if (i == 26) {
            buildUri.appendQueryParameter("key", key26);
        } else if (i == 27) {
            buildUri.appendQueryParameter("key", key27);
        } else if (i == 28) {
            buildUri.appendQueryParameter("key", key28);
        } else if (i == 29) {
            buildUri.appendQueryParameter("key", key29);
        } else if (i == 30) {
            buildUri.appendQueryParameter("key", key30);
        } else if (i == 31) {
            buildUri.appendQueryParameter("key", key31);
        } else if (i == 32) {
            buildUri.appendQueryParameter("key", key32);
        } else if (i == 33) {
            buildUri.appendQueryParameter("key", key33);
        } else if (i == 34) {
            buildUri.appendQueryParameter("key", key34);
        } else if (i == 35) {
            buildUri.appendQueryParameter("key", key35);
        } else if (i == 36) {
            buildUri.appendQueryParameter("key", key36);
        } else if (i == 37) {
            buildUri.appendQueryParameter("key", key37);
        } else if (i == 38) {
            buildUri.appendQueryParameter("key", key38);
        } else if (i == 39) {
            buildUri.appendQueryParameter("key", key39);
        } else if (i == 40) {
            buildUri.appendQueryParameter("key", key40);
        } else if (i == 41) {
            buildUri.appendQueryParameter("key", key41);
        } else if (i == 42) {
            buildUri.appendQueryParameter("key", key42);
        } else if (i == 43) {
            buildUri.appendQueryParameter("key", key43);
        } else if (i == 44) {
            buildUri.appendQueryParameter("key", key44);
        } else if (i == 45) {
            buildUri.appendQueryParameter("key", key45);
        } else if (i == 46) {
            buildUri.appendQueryParameter("key", key46);
        } else if (i == 47) {
            buildUri.appendQueryParameter("key", key47);
        } else if (i == 48) {
            buildUri.appendQueryParameter("key", key48);
        } else if (i == 49) {
            buildUri.appendQueryParameter("key", key49);
        } else if (i == 50) {
            buildUri.appendQueryParameter("key", key50);
        } else if (i == 51) {
            buildUri.appendQueryParameter("key", key51);
        } else if (i == 52) {
            buildUri.appendQueryParameter("key", key52);
        } else if (i == 53) {
            buildUri.appendQueryParameter("key", key53);
        } else if (i == 54) {
            buildUri.appendQueryParameter("key", key54);
        } else if (i == 55) {
            buildUri.appendQueryParameter("key", key55);
        } else if (i == 56) {
            buildUri.appendQueryParameter("key", key56);
        } else {
            // Reached for residues 0 and 57, the two values no branch tests, so key57 is chosen
            // for two of the 58 residues while every other key gets one.
            buildUri.appendQueryParameter("key", key57);
        }

        // The builder is returned unbuilt, so the caller can still add parameters before calling
        // build(); the query order is q, cx, searchType, key.
        return buildUri;
    }

    /**
     * Extract first 1 Image URL from JSON String given
     *
     * @param urlRaw search results in JSON String
     * @return 1 image URL from the search results
     */
    public static List<String> extractImages(String urlRaw) {
        // Stays empty unless parsing reaches the first link, so callers must check the size before
        // reading index 0.
        List<String> images = new ArrayList<>();

        try {
            // Throws JSONException on text that is not a JSON object, which lands in the catch
            // below.
            JSONObject root = new JSONObject(urlRaw);
            // A reply without an items array throws here, so the method returns an empty list.
            JSONArray items = root.getJSONArray("items");

            // The bound of 1 reads only the first result, so the list never holds more than one
            // link.
            for (int i = 0; i <1; i++) {
                // An items array that exists but is empty throws here for index 0.
                JSONObject item = items.getJSONObject(i);
                // getString throws if the first item has no link, so nothing is added.
                String link = item.getString("link");
                images.add(link);
            }
        }catch (JSONException e) {
            // Parse errors are logged and swallowed, so JSONException never reaches the caller.
            // Every throw comes before the only add, so the caller then gets the empty list.
            Log.e("Utils", "Problem parsing", e);
        }
        return images;
    }

    /**
     * Compare between what is being displayed in an image view now and the what is the default pictures
     *
     * @param context
     * @param imageView
     * @param image
     * @return boolean value of the judgement
     */
    public static boolean checkImageResource(Context context, ImageView imageView, int image) {
        // Stays false when the context, the view or its drawable is null, so a view with no image
        // never counts as showing the resource.
        boolean result = false;

        if (context != null && imageView != null && imageView.getDrawable() != null) {
            // The check compares ConstantState references, not pixels: drawables loaded from the
            // same resource normally share one ConstantState, so the same object means the view
            // still shows that resource.
            Drawable.ConstantState constantState;
            // API LEVEL >= 21, use getResource(int id, Theme theme)
            if (Build.VERSION.SDK_INT >= 21)
                constantState = context.getResources().getDrawable(image, context.getTheme()).getConstantState();
            else
                constantState = context.getResources().getDrawable(image).getConstantState();

            // if constantStates are the same, means it is displaying default pictures
            if (imageView.getDrawable().getConstantState() == constantState)
                result = true;
        }

        // Where the resource's drawable and the view's drawable both report a null ConstantState,
        // the == test above also yields true.
        return result;
    }
}
