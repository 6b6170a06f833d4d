/*
 * The match screen's ViewModel: searches one site of the loaded config for a title. A JSON site
 * (type 1) answers GET api?wd=title with {"list":[{vod_id, vod_name, vod_pic, vod_year,
 * type_name}]}; any other site, or an unknown key, gives an empty answer.
 */
package androidx.base;

import androidx.lifecycle.ViewModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class SearchViewModel extends ViewModel {

    public Movie search(String key, String title) throws IOException {
        Movie movie = new Movie();
        SiteRegistry.Site site = SiteRegistry.get().getSite(key);
        if (site == null || site.type != 1 || site.api.isEmpty()) {
            return movie;
        }
        String url = site.api + (site.api.contains("?") ? "&" : "?") + "wd="
                + URLEncoder.encode(title, StandardCharsets.UTF_8.name());
        JsonObject root = JsonParser.parseString(SitesConfigLoader.fetch(url)).getAsJsonObject();
        if (!root.has("list") || !root.get("list").isJsonArray()) {
            return movie;
        }
        for (JsonElement element : root.getAsJsonArray("list")) {
            JsonObject vod = element.getAsJsonObject();
            Movie.Video item = new Movie.Video();
            item.id = text(vod, "vod_id");
            item.name = text(vod, "vod_name");
            item.pic = text(vod, "vod_pic");
            item.type = text(vod, "type_name");
            try {
                item.year = Integer.parseInt(text(vod, "vod_year").trim());
            } catch (NumberFormatException e) {
                item.year = 0;
            }
            movie.videoList.add(item);
        }
        return movie;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
