/*
 * Joins the recognized words from a JSON result by taking, for each entry of the "ws" array, the
 * "w" text of the first candidate in its "cw" array. For example,
 * {"ws":[{"cw":[{"w":"he"}]},{"cw":[{"w":"llo"}]}]} gives "hello".
 */
package app.media;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TextExtractor {

    public static String extractText(String discResult) {
        StringBuffer sb = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(discResult);
            JSONObject joResult = new JSONObject(tokener);
            JSONArray words = joResult.getJSONArray("ws");
            JSONObject wsBean = null;
            for (int i = 0; i < words.length(); i++){
                wsBean = words.getJSONObject(i);
                JSONArray items = wsBean.getJSONArray("cw");
                JSONObject wBean = items.getJSONObject(0);
                String word = wBean.getString("w");
                sb.append(word);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }
}
