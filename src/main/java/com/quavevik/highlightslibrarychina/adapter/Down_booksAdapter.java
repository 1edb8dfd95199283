/*
 * Binds downloaded book entries to rows of the item_library layout and narrows them with a title
 * search. The constructor keeps the full list in contents and points filteredItemList at the same
 * list. getCount, getItem and getView read only filteredItemList, so the list shows whatever
 * ListFilter last published. Each row gets a title, a genre/subject/level line, a date seven days
 * after registration and a thumbnail read from a PNG in the app's files directory. publishResults
 * also toggles empty-state views held as static fields of Down_booksFragment, so that fragment
 * must have set them before a search runs.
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
import com.quavevik.highlightslibrarychina.ccmodel.Content;
import com.quavevik.highlightslibrarychina.ccmodel.translateData;
import com.quavevik.highlightslibrarychina.fragments.Down_booksFragment;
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

public class Down_booksAdapter extends ArrayAdapter<Content> implements Filterable {
    /**
     * Image-loader callback. Once a bitmap arrives, it resizes the target view's layout to the
     * bitmap's aspect ratio, tints the view by the stored account state and fades it in the first
     * time a given URI is shown.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Static, so the record of URIs already faded in is shared by every listener instance in
         * the process. The synchronized wrapper guards each contains and add call.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

                // Scales to the layout width and keeps the aspect ratio: a 300x450 bitmap in a
                // view 150 wide becomes 150x225. The layout width must be a positive pixel value,
                // because createScaledBitmap rejects a width of zero or less.
                loadedImage = Bitmap.createScaledBitmap(loadedImage, layoutParams.width, (int) (((float) loadedImage.getHeight()*layoutParams.width)/loadedImage.getWidth()) , false);

                float imageRatio = (float) loadedImage.getWidth() / (float) loadedImage.getHeight();
                float inverseimageRatio = (float) loadedImage.getHeight() / (float) loadedImage.getWidth();

                // Fit the view's layout to the image's aspect ratio
                if (loadedImage.getWidth() < loadedImage.getHeight()) {
                    // Portrait case. Keep the width when the box is narrower than the image drawn
                    // at full box height. Example: a 150x300 box with ratio 150/225≈0.667 gives
                    // 300*0.667=200, and 150<200, so the height becomes 150/0.667=225. Otherwise
                    // the height is kept and the width becomes height*ratio.
                    if (layoutParams.width < (float)layoutParams.height*imageRatio) {
                        layoutParams.width = layoutParams.width;
                        layoutParams.height = (int) ((float)layoutParams.width / imageRatio);
                    } else {
                        layoutParams.width = (int) ((float)layoutParams.height * imageRatio);
                        layoutParams.height = layoutParams.height;
                    }
                } else {
                    // Landscape or square case, mirrored with the inverse ratio. Keep the height
                    // when the box is shorter than width*inverse and derive the width from it;
                    // otherwise keep the width and derive the height.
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
                // The preferences file is named by the current user id from AShared. A missing
                // "ID" reads as "none", and a missing payment state reads as empty, which falls
                // through to full color.
                String userId = prefs.getString("ID","none");
                String memberPaymentEum = prefs.getString("memberPaymentEum","");

                if(userId.equals("none")) {
                    setGrayScale(imageView);
                } else if(memberPaymentEum.equals("2") || memberPaymentEum.equals("3")) {
                    setGrayScale(imageView);
                } else {
                    setColorScale(imageView);
                }

                // Fades in only on the first completion for each URI; later loads of the same URI,
                // such as after row recycling, appear at once.
                if(!displayedImages.contains(imageUri)){
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }


    /**
     * -1 means no row is selected. This class only stores the value for callers and never reads it
     * itself.
     */
    private int selPosition = -1;
    public int getSelPosition() {
        return selPosition;
    }

    public void setSelPosition(int selPosition) {
        this.selPosition = selPosition;
    }

    private Context context;
    private ArrayList<Content> contents;
    private LayoutInflater mInflater;
    /**
     * Holds the position of the most recent getView call.
     */
    private int pos;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Reassigned on every getView, so it holds the checkbox of the most recently bound row.
     */
    public AppCompatCheckBox checkBox;
    /**
     * Static, so one flag shows or hides the delete checkbox for every Down_booksAdapter. getView
     * reads it only when a row binds, so visible rows change only after the list is refreshed.
     */
    public static boolean mClick;

    public Down_booksAdapter(@NonNull Context context, int resource, ArrayList<Content> contents) {
        super(context, resource, contents);
        this.context = context;
        this.contents = contents;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Placeholder while loading or for an empty URI, error image on failure, memory cache, a
        // load delay taken from AShared, EXIF-aware orientation, stretching to the exact target
        // size and corners rounded with radius 10.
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

        // Required: the field initializer of filteredItemList runs before this body, while
        // contents is still null. Without this line, getCount would read a null list until the
        // first filter result.
        this.filteredItemList = contents;
    }

    @Override
    public int getCount() {
        return filteredItemList.size();
    }

    @Override
    public Content getItem(int position) {
        return filteredItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so it changes whenever the filter does.
        return position;
    }

    @NonNull
    @Override
    public View getView(final int pos, View convertView, @NonNull ViewGroup group) {
        // entry and content below both come from filteredItemList at pos, so they are the same
        // object.
        Content entry = getItem(pos);
        this.pos = pos;

        String original_title;
        String title;
        String bookInfo;
        String dateText;
        SimpleDateFormat format = null;
        Date regDate = null;
        Calendar c = null;

        // Fonts are applied only when a row is inflated; recycled rows keep the typefaces set
        // here.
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

        final Content content = filteredItemList.get(pos);
        boolean languageCheck = AShared.isUserLangChinese();

        if (entry != null) {
            // Views are looked up again on every bind because no holder is cached. checkBox is
            // refreshed to this row's box before its visibility is set at the end.
            checkBox = convertView.findViewById(R.id.delete_checkbox);
            TextView content_title = convertView.findViewById(R.id.content_title);
            TextView content_bookInfo = convertView.findViewById(R.id.content_bookInfo);
            TextView content_valid_date = convertView.findViewById(R.id.content_valid_date);
            ImageView content_thumbnail = convertView.findViewById(R.id.content_thumbnail);

            if (content_title != null) {
                // Falls back to the plain title when the main title is null or empty.
                if(entry.getMainTitle() == null || entry.getMainTitle().equals("")) {
                    title = content.getTitle();
                }else {
                    title = content.getMainTitle();
                }
                content_title.setText(title);

            }

            if (content_bookInfo != null) {
                // Chinese users get genre and subject through translateData, with wider
                // separators. Others see raw values, for example "Fiction | Science | Lv3".
                if(languageCheck) {
                    bookInfo = (translateData.transGenre(content.getGenre())) + "  |  " + (translateData.tranSubject(content.getSubject())) + "  |  Lv" + content.getLevel();
                    content_bookInfo.setText(bookInfo);
                } else {
                    bookInfo = (content.getGenre()) + " | " + (content.getSubject()) + " | Lv" + content.getLevel();
                    content_bookInfo.setText(bookInfo);
                }
            }

            if (content_valid_date != null) {
                // Valid until seven days after the registration date
                original_title = content.getRegDate();
                // Parses with the device's default locale. On ParseException the calendar keeps
                // the current time from getInstance, so the label shows today instead of
                // registration plus seven days. Calendar.add carries over month and year ends.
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
                // Chinese users get year-month-day. Others get year, day, then the English short
                // month name, such as "Mar".
                if(languageCheck) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                } else{
                    sdf = new SimpleDateFormat("yyyy-dd-MMM", Locale.ENGLISH);
                }

                // The label text comes through the fragment's static context, which must be set
                // before any row binds.
                dateText = Down_booksFragment.context.getResources().getString(R.string.down_valid_until) + " " + sdf.format(c.getTime());

                content_valid_date.setText(dateText);
            }

            if (content_thumbnail != null) {
                SharedPreferences prefs = context.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);
                // The thumbnail is a PNG named after the entry's title. decodeFile returns null
                // when the file is missing or cannot be decoded, and that selects the bundled
                // placeholder.
                Bitmap bitmap = BitmapFactory.decodeFile("data/data/com.quavevik.highlightslibrarychina/files/" + entry.getTitle() + ".png");

                if(bitmap == null) {
                    content_thumbnail.setImageResource(R.drawable.menu_side_logo_thumnail);
                } else {
                    content_thumbnail.setImageBitmap(bitmap);
                    // Only the guest check applies here, read from the same per-user preferences
                    // file as the loader callback.
                    if(prefs.getString("ID","none").equals("none")) {
                        setGrayScale(content_thumbnail);
                    }
                }



            }
        }

        // INVISIBLE keeps the checkbox's space, so the row layout does not shift when delete mode
        // toggles.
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
        // Created once and reused, so lastCheck carries from one search to the next.
        if(listFilter == null) {
            listFilter = new ListFilter();
        }
        return listFilter;
    }
    Filter listFilter;
    private ArrayList<Content> filteredItemList = contents;
    private class ListFilter extends Filter {
        /**
         * True after an empty query. A zero-row result then means there are no downloads rather
         * than no matches; publishResults clears the flag after use.
         */
        Boolean lastCheck = false;
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Each query scans the full contents, not the current filtered list, so narrowing or
            // widening a query both work and order is kept. Both sides are upper-cased, so "cat"
            // matches "The Cat Hat".
            if (constraint != null && constraint.length() != 0) {
                lastCheck = false;
                ArrayList<Content> filteredList = new ArrayList<>();

                ArrayList<Content> items = Down_booksAdapter.this.contents;

                for (Content item : items) {
                    if (item.getTitle().toUpperCase().contains(constraint.toString().toUpperCase())) {
                        filteredList.add(item);
                    }
                }
                results.count = filteredList.size();
                results.values = filteredList;
            } else {
                // A null or empty query publishes the full list itself.
                results.values = Down_booksAdapter.this.contents;
                results.count = Down_booksAdapter.this.contents.size();
                lastCheck = true;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the list the adapter reads. The cast holds because performFiltering stores
            // only ArrayList values.
            filteredItemList = (ArrayList<Content>) results.values;
            // With matches, hides both empty-state views, shows the book layout and redraws.
            if (results.count > 0) {
                Down_booksFragment.noSearchLayout.setVisibility(View.INVISIBLE);
                Down_booksFragment.noContentLayout.setVisibility(View.INVISIBLE);
                Down_booksFragment.layout_book.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
                lastCheck = false;
            } else {
                // Zero rows after an empty query keeps the not-found message hidden. Zero rows
                // after a real query shows the not-found text followed by the query in quotes.
                if (lastCheck) {
                    Down_booksFragment.noSearchLayout.setVisibility(View.INVISIBLE);
                    lastCheck = false;
                }
                else {
                    Down_booksFragment.noSearchLayout.setVisibility(View.VISIBLE);
                    Down_booksFragment.no_search_text.setText(Down_booksFragment.context.getResources().getString(R.string.down_layout_nofound) + " \"" + constraint.toString() + "\"");
                }
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Saturation 0 makes the image grayscale and alpha 0.7 dims it; setColorScale undoes both.
     */
    public static void setGrayScale(ImageView imageview) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        imageview.setColorFilter(filter);
        imageview.setAlpha(0.7f);
    }

    /**
     * Saturation 1 gives the identity matrix, so this restores full color and opacity after
     * setGrayScale.
     */
    public static void setColorScale(ImageView imageview) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(1);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        imageview.setColorFilter(filter);
        imageview.setAlpha(1.0f);
    }
}
