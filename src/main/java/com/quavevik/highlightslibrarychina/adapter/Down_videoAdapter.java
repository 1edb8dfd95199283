/*
 * Binds downloaded video entries to rows of the item_library layout and narrows them with a
 * case-insensitive title search. The constructor keeps the full list in contents and points
 * filteredItemList at the same list. getCount, getItem and getView read only filteredItemList, so
 * rows follow the last published filter result. Each row shows the title, a genre/parent-theme
 * line, a date seven days after registration and a thumbnail PNG named after the entry's index
 * key. publishResults toggles the empty-state views held as static fields of Down_videoFragment,
 * which must be set before a search runs.
 */
package com.quavevik.highlightslibrarychina.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;

import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.ccmodel.VideoContent;
import com.quavevik.highlightslibrarychina.ccmodel.translateData;
import com.quavevik.highlightslibrarychina.fragments.Down_videoFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Down_videoAdapter extends ArrayAdapter<VideoContent> implements Filterable {
    /**
     * Loader callback. It fits the target view's layout to the loaded bitmap's aspect ratio, grays
     * or colors it from the stored account state, and fades it in once per URI.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Static and synchronized, so every listener instance in the process shares one record of
         * URIs already faded in.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

                // Scales to the layout width and keeps the proportions: a 400x300 bitmap in a
                // 200-wide view becomes 200x150. The layout width must be a positive pixel count,
                // because createScaledBitmap rejects zero or negative sizes.
                loadedImage = Bitmap.createScaledBitmap(loadedImage, layoutParams.width, (int) (((float) loadedImage.getHeight()*layoutParams.width)/loadedImage.getWidth()) , false);

                float imageRatio = (float) loadedImage.getWidth() / (float) loadedImage.getHeight();
                float inverseimageRatio = (float) loadedImage.getHeight() / (float) loadedImage.getWidth();

                // Fit the view's layout to the image's aspect ratio
                if (loadedImage.getWidth() < loadedImage.getHeight()) {
                    // Portrait case. Keep the box width when it is narrower than height*ratio and
                    // derive the height; otherwise keep the height and shrink the width to
                    // height*ratio.
                    if (layoutParams.width < (float)layoutParams.height*imageRatio) {
                        layoutParams.width = layoutParams.width;
                        layoutParams.height = (int) ((float)layoutParams.width / imageRatio);
                    } else {
                        layoutParams.width = (int) ((float)layoutParams.height * imageRatio);
                        layoutParams.height = layoutParams.height;
                    }
                } else {
                    // Landscape or square case. With the 200x150 example, inverse=0.75, so a
                    // 200x200 box gives 200*0.75=150. 200<150 is false, so the height becomes 150
                    // and the width stays 200.
                    if (layoutParams.height < (float)layoutParams.width*inverseimageRatio) {
                        layoutParams.height = layoutParams.height;
                        layoutParams.width = (int) ((float)layoutParams.height / inverseimageRatio);
                    } else {
                        layoutParams.height = (int) ((float)layoutParams.width * inverseimageRatio);
                        layoutParams.width = layoutParams.width;
                    }
                }
                imageView.setLayoutParams(layoutParams);

                // Gray out the thumbnail for guests and for payment states "2" and "3"
                SharedPreferences prefs = imageView.getContext().getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);
                // A missing "ID" reads as "none" and a missing payment state as empty. An empty
                // payment state with a real id takes the full-color branch.
                String userId = prefs.getString("ID","none");
                String memberPaymentEum = prefs.getString("memberPaymentEum","");

                if(userId.equals("none")) {
                    setGrayScale(imageView);
                } else if(memberPaymentEum.equals("2") || memberPaymentEum.equals("3")) {
                    setGrayScale(imageView);
                } else {
                    setColorScale(imageView);
                }

                // Fades in only the first completion for a URI; later loads of the same URI show
                // at once.
                if(!displayedImages.contains(imageUri)){
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }


    /**
     * -1 means no selection. The value is only stored for callers and is not read in this class.
     */
    private int selPosition = -1;
    public int getSelPosition() {
        return selPosition;
    }

    public void setSelPosition(int selPosition) {
        this.selPosition = selPosition;
    }

    private Context context;
    private ArrayList<VideoContent> contents;
    private LayoutInflater mInflater;
    /**
     * Holds the position of the last getView call.
     */
    private int pos;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions options;

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Static, so the flag is shared by every Down_videoAdapter. Rows pick up a change only when
     * they are rebound.
     */
    public static boolean mClick;

    /**
     * Overwritten on each getView. It points at the last bound row's checkbox.
     */
    public AppCompatCheckBox checkBox;

    public Down_videoAdapter(@NonNull Context context, int resource, ArrayList<VideoContent> contents) {
        super(context, resource, contents);
        this.context = context;
        this.contents = contents;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Placeholder while loading or for an empty URI, error image on failure, in-memory
        // caching, a delay from AShared, EXIF orientation, exact stretched scaling and rounded
        // corners of radius 10.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.menu_side_logo_thumnail)
                .showImageForEmptyUri(R.drawable.menu_side_logo_thumnail)
                .showImageOnFail(R.drawable.error)
                .cacheInMemory(true)
                .delayBeforeLoading(AShared.getInstance().thumbnailDelayTime)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

        // Required: the filteredItemList field initializer runs before this body, while contents
        // is still null, so this line is what gives getCount and getItem a list.
        this.filteredItemList = contents;
    }

    @Override
    public int getCount() {
        return filteredItemList.size();
    }

    @Override
    public VideoContent getItem(int position) {
        return filteredItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position in the filtered list and is not stable across searches.
        return position;
    }

    @NonNull
    @Override
    public View getView(final int pos, View convertView, @NonNull ViewGroup group) {
        // Shadows the context field with the parent's context; fonts and preferences below use
        // this one.
        Context context = group.getContext();
        // getItem and the content lookup below both read filteredItemList at pos, so entry and
        // content are the same object.
        VideoContent entry = getItem(pos);
        this.pos = pos;

        String original_title;
        String title;
        String bookInfo;
        String dateText;
        SimpleDateFormat format = null;
        Date regDate = null;
        Calendar c = null;

        // Typefaces are set only when a row is first inflated; recycled rows keep them.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_library, group, false);

            Typeface tf_B = ResourcesCompat.getFont(context, R.font.montserrat_bold);
            Typeface tf_L = ResourcesCompat.getFont(context, R.font.montserrat_light);
            checkBox = convertView.findViewById(R.id.delete_checkbox);
            TextView content_title = convertView.findViewById(R.id.content_title);
            TextView content_bookInfo = convertView.findViewById(R.id.content_bookInfo);
            TextView content_valid_date = convertView.findViewById(R.id.content_valid_date);

            content_title.setTypeface(tf_B);
            content_bookInfo.setTypeface(tf_L);
            content_valid_date.setTypeface(tf_L);
        }

        final VideoContent content = filteredItemList.get(pos);
        boolean languageCheck = AShared.isUserLangChinese();

        if (entry != null) {
            // No view holder is kept, so each bind searches the row again. checkBox is updated to
            // this row's box before its visibility is set below.
            checkBox = convertView.findViewById(R.id.delete_checkbox);
            TextView content_title = convertView.findViewById(R.id.content_title);
            TextView content_bookInfo = convertView.findViewById(R.id.content_bookInfo);
            TextView content_valid_date = convertView.findViewById(R.id.content_valid_date);
            ImageView content_thumbnail = convertView.findViewById(R.id.content_thumbnail);

            if (content_title != null) {
                // Both branches read getTitle, so the shown title is always the entry's title.
                if(entry.getTitle() == null || entry.getTitle().equals("")) {
                    title = content.getTitle();
                }else {
                    title = content.getTitle();
                }
                content_title.setText(title);

            }

            if (content_bookInfo != null) {
                if(languageCheck) {
                    // The second part is the parent theme, translated with the subject table for
                    // Chinese users; no level is shown.
                    bookInfo = (translateData.transGenre(content.getGenre())) + "  |  " + (translateData.tranSubject(content.getParent_thema()));
                    content_bookInfo.setText(bookInfo);
                } else {
                    bookInfo = (content.getGenre()) + " | " + (content.getParent_thema());
                    content_bookInfo.setText(bookInfo);
                }
            }

            if (content_valid_date != null) {
                // Valid until seven days after the registration date
                original_title = content.getRegDate();
                // Uses the default locale. If parsing fails, c still holds the current time from
                // getInstance, so the label shows today's date. Adding 7 days carries across month
                // and year ends.
                format = new SimpleDateFormat("yyyy-MM-dd");
                c = Calendar.getInstance();
                try {
                    regDate = format.parse(original_title);
                    c.setTime(regDate);
                    c.add(Calendar.DATE, 7);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SimpleDateFormat sdf = null;
                // Chinese users see year-month-day. Others see year, day, then the English short
                // month, for example "Mar".
                if(languageCheck) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                } else{
                    sdf = new SimpleDateFormat("yyyy-dd-MMM", Locale.ENGLISH);
                }

                // The label text is read through the fragment's static context.
                dateText = Down_videoFragment.context.getResources().getString(R.string.down_valid_until) + " " + sdf.format(c.getTime());

                content_valid_date.setText(dateText);
            }

            if (content_thumbnail != null) {
                SharedPreferences prefs = context.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);
                // The thumbnail file is named after the index key. A null from decodeFile, for a
                // missing or unreadable file, selects the placeholder.
                Bitmap bitmap = BitmapFactory.decodeFile("data/data/com.quavevik.highlightslibrarychina/files/" + entry.getIndexKey() + ".png");

                if(bitmap == null) {
                    content_thumbnail.setImageResource(R.drawable.menu_side_logo_thumnail);
                } else {
                    content_thumbnail.setImageBitmap(bitmap);
                    // Local thumbnails are grayed only for guests; other rows keep whatever filter
                    // the view already has.
                    if(prefs.getString("ID","none").equals("none")) {
                        setGrayScale(content_thumbnail);
                    }
                }



            }
        }


        // INVISIBLE keeps the checkbox's space, so rows do not shift when delete mode changes.
        if(mClick) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    @NonNull
    public Filter getFilter() {
        // One filter is created lazily and reused, keeping lastCheck across queries.
        if(listFilter == null) {
            listFilter = new ListFilter();
        }
        return listFilter;
    }
    Filter listFilter;
    private ArrayList<VideoContent> filteredItemList = contents;
    private class ListFilter extends Filter {
        /**
         * Marks that the last query was empty. A zero-row result then hides the not-found message
         * instead of showing it.
         */
        Boolean lastCheck = false;
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Always filters the full contents, keeping order; matching is a case-insensitive
            // substring test on the title, so "sea" matches "Under the SEA".
            if (constraint != null && constraint.length() != 0) {
                lastCheck = false;
                ArrayList<VideoContent> filteredList = new ArrayList<>();

                ArrayList<VideoContent> items = Down_videoAdapter.this.contents;

                for (VideoContent item : items) {
                    if (item.getTitle().toUpperCase().contains(constraint.toString().toUpperCase())) {
                        filteredList.add(item);
                    }
                }
                results.count = filteredList.size();
                results.values = filteredList;
            } else {
                // An empty or null query returns the full list.
                results.values = Down_videoAdapter.this.contents;
                results.count = Down_videoAdapter.this.contents.size();
                lastCheck = true;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the list every adapter method reads; performFiltering only ever stores an
            // ArrayList here.
            filteredItemList = (ArrayList<VideoContent>) results.values;
            // With any match, hides both empty-state views, shows the video layout and redraws.
            if (results.count > 0) {
                Down_videoFragment.noSearchLayout.setVisibility(View.INVISIBLE);
                Down_videoFragment.noContentLayout.setVisibility(View.INVISIBLE);
                Down_videoFragment.layout_video.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
                lastCheck = false;
            } else {
                // With no rows, an empty query leaves the not-found message hidden, while a real
                // query shows the not-found text with the query in quotes.
                if (lastCheck) {
                    Down_videoFragment.noSearchLayout.setVisibility(View.INVISIBLE);
                    lastCheck = false;
                }
                else {
                    Down_videoFragment.noSearchLayout.setVisibility(View.VISIBLE);
                    Down_videoFragment.no_search_text.setText(Down_videoFragment.context.getResources().getString(R.string.down_layout_nofound) + " \"" + constraint.toString() + "\"");
                }
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Saturation 0 removes color and alpha 0.7 dims the view.
     */
    public static void setGrayScale(ImageView imageview) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        imageview.setColorFilter(filter);
        imageview.setAlpha(0.7f);
    }

    /**
     * The identity color matrix and full alpha undo an earlier setGrayScale on the same view.
     */
    public static void setColorScale(ImageView imageview) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(1);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        imageview.setColorFilter(filter);
        imageview.setAlpha(1.0f);
    }
}
