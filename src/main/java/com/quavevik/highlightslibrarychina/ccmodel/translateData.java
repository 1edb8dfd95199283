package com.quavevik.highlightslibrarychina.ccmodel;

import java.util.HashMap;
import java.util.Map;

/**
 * Chinese labels for the genre and subject names the portal sends, used by the download lists
 * when the user's language is CN. A name with no label comes back unchanged.
 */
public class translateData {

    private static final Map<String, String> genres = new HashMap<String, String>();
    private static final Map<String, String> subjects = new HashMap<String, String>();

    static {
        genres.put("Fiction", "小说");
        genres.put("Non-fiction", "非小说");
        genres.put("Nonfiction", "非小说");
        genres.put("Realistic Fiction", "现实小说");
        genres.put("Historical Fiction", "历史小说");
        genres.put("Science Fiction", "科幻小说");
        genres.put("Fantasy", "奇幻");
        genres.put("Adventure", "冒险");
        genres.put("Mystery", "悬疑");
        genres.put("Biography", "传记");
        genres.put("History", "历史");
        genres.put("Nature", "自然");
        genres.put("Animals", "动物");
        genres.put("Science", "科学");
        genres.put("Fairy Tale", "童话");
        genres.put("Folktale", "民间故事");
        genres.put("Fable", "寓言");
        genres.put("Poetry", "诗歌");
        genres.put("Humor", "幽默");
        genres.put("Informational", "知识读物");
        genres.put("Comics", "漫画");
        genres.put("Song", "歌曲");
        genres.put("Story", "故事");

        subjects.put("Science", "科学");
        subjects.put("Social Studies", "社会研究");
        subjects.put("Language Arts", "语言艺术");
        subjects.put("Math", "数学");
        subjects.put("Animals", "动物");
        subjects.put("Nature", "自然");
        subjects.put("History", "历史");
        subjects.put("Geography", "地理");
        subjects.put("Art", "艺术");
        subjects.put("Music", "音乐");
        subjects.put("Health", "健康");
        subjects.put("Sports", "体育");
        subjects.put("Technology", "科技");
        subjects.put("Space", "太空");
        subjects.put("Culture", "文化");
        subjects.put("Family", "家庭");
        subjects.put("Friendship", "友谊");
        subjects.put("Food", "食物");
        subjects.put("Holidays", "节日");
        subjects.put("Community", "社区");
        subjects.put("Adventure", "冒险");
        subjects.put("Fantasy", "奇幻");
        subjects.put("Biography", "传记");
    }

    /**
     * For example "Fiction" gives "小说"; an unknown name or null is returned as it is.
     */
    public static String transGenre(String genre) {
        if (genres.containsKey(genre)) {
            return genres.get(genre);
        }
        return genre;
    }

    /**
     * For example "Science" gives "科学"; an unknown name or null is returned as it is.
     */
    public static String tranSubject(String subject) {
        if (subjects.containsKey(subject)) {
            return subjects.get(subject);
        }
        return subject;
    }
}
