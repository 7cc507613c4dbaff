package jp.obnotia.vamp.player.model;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;

/**
 * URL、名前、説明を保持するクラスです。
 */
public class ResourceInfo implements Serializable {

    /**
     * URL
     */
    private URL url;

    /**
     * 名前
     */
    private String name;

    /**
     * 説明
     */
    private String description;

    /**
     * キーごとのURLを保持する変数
     */
    private HashMap<String, URL> urls;

    /**
     * urlを読み込む。
     *
     * @return 読み込んだurlを返す。
     */
    public URL getUrl() {

        // Null until setUrl is called. No field here has a default or is checked, and every setter
        // accepts null.
        return url;
    }

    /**
     * nameを設定する。
     *
     * @param name 設定するname。
     */
    public void setName(String name) {

        this.name = name;
    }

    /**
     * urlを設定する。
     *
     * @param url 設定するurl。
     */
    public void setUrl(URL url) {

        this.url = url;
    }

    /**
     * urlsを設定する。
     *
     * @param urls 設定するurls。
     */
    public void setUrls(HashMap<String, URL> urls) {

        // Stores the caller's map itself, not a copy, so later changes to that map show up here
        // and in what getUrls returns.
        this.urls = urls;
    }

    /**
     * urlsを読み込む。
     *
     * @return 読み込んだurlsを返す。
     */
    public HashMap<String, URL> getUrls() {

        return urls;
    }

    /**
     * descriptionを設定する。
     *
     * @param description 設定するdescription。
     */
    public void setDescription(String description) {

        this.description = description;
    }

    /**
     * nameを読み込む。
     *
     * @return 読み込んだnameを返す。
     */
    public String getName() {

        return name;
    }

    /**
     * descriptionを読み込む。
     *
     * @return 読み込んだdescriptionを返す。
     */
    public String getDescription() {

        return description;
    }

}
