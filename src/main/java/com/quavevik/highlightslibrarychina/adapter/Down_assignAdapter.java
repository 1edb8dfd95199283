/*
 * Binds downloaded assignments to item_library_assignment rows and supports searching them by
 * title. getCount, getItem and getView all read filteredItemList, which starts as the list passed
 * to the constructor and is replaced by ListFilter.publishResults, while contents keeps the full
 * list that every search scans. Row binding picks Chinese or English labels through
 * AShared.isUserLangChinese, shows a valid-until date seven days after the registration date, and
 * loads a thumbnail PNG from the app's files folder, greying it when no user ID is stored. Search
 * results switch static layouts of Down_assginmentFragment, so that fragment's static views and
 * context must exist before rows are drawn or a filter is run.
 */
package com.quavevik.highlightslibrarychina.adapter;

import android.annotation.SuppressLint;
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
import com.quavevik.highlightslibrarychina.ccmodel.AssginContent;
import com.quavevik.highlightslibrarychina.ccmodel.translateData;
import com.quavevik.highlightslibrarychina.fragments.Down_assginmentFragment;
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

public class Down_assignAdapter extends ArrayAdapter<AssginContent> implements Filterable {

    Filter listFilter;
    private Context context;
    private ArrayList<AssginContent> contents;
    private LayoutInflater mInflater;

    /**
     * After getView it holds the checkbox of the row bound last. mClick, static and shared,
     * switches delete-checkbox visibility for every row.
     */
    public AppCompatCheckBox checkBox;
    public static boolean mClick = false;
    private int pos;
    private int selPosition;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public Down_assignAdapter(Context context, int textViewResourceId, ArrayList<AssginContent> objects) {
        super(context, textViewResourceId, objects);

        // selPosition is -1 after construction and changes only through setSelPosition.
        selPosition = -1;
        this.context = context;
        this.contents = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.menu_side_logo_thumnail)
                .showImageForEmptyUri(R.drawable.menu_side_logo_thumnail)
                .showImageOnFail(R.drawable.error)
                .cacheInMemory(true)
                .delayBeforeLoading(AShared.getInstance().thumbnailDelayTime)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

        // filteredItemList gets the same list object as contents, so until a search runs, rows
        // come straight from the caller's list.
        filteredItemList = objects;

    }

    /**
     * Field initializers run before the constructor body, when contents is still null, so this
     * sets null first and the assignment in the constructor is what takes effect.
     */
    private ArrayList<AssginContent> filteredItemList = contents;

    public int getSelPosition() {
        return selPosition;
    }

    public void setSelPosition(int selPosition) {
        this.selPosition = selPosition;
    }

    @Override
    public int getCount() {
        // The count follows the filtered list, so after a search it is the number of matches, not
        // of all downloads.
        return filteredItemList.size();
    }

    @Override
    public AssginContent getItem(int position) {
        return filteredItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the current filtered list, so an item's id changes when a search
        // changes the list.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The parent's context shadows the field for this call and is used for fonts and for the
        // preference lookup below.
        Context context = parent.getContext();

        AssginContent content = getItem(position);
        pos = position;

        // Fonts are applied only when a row is first inflated; a recycled row keeps them, so only
        // text, image and checkbox state are rebound below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_library_assignment, parent, false);

            Typeface montserrat_bold = ResourcesCompat.getFont(context, R.font.montserrat_bold);
            Typeface montserrat_light = ResourcesCompat.getFont(context, R.font.montserrat_light);

            checkBox = convertView.findViewById(R.id.delete_checkbox);

            TextView content_title = convertView.findViewById(R.id.content_title);
            TextView content_folderName = convertView.findViewById(R.id.content_folderName);
            TextView content_bookInfo = convertView.findViewById(R.id.content_bookInfo);

            content_title.setTypeface(montserrat_bold);
            content_folderName.setTypeface(montserrat_light);
            content_bookInfo.setTypeface(montserrat_light);
        }

        // book and content are the same element, since getItem also reads filteredItemList at this
        // position.
        AssginContent book = filteredItemList.get(position);

        boolean auth = AShared.isUserLangChinese();

        if (content != null) {
            // The shared checkBox field is pointed at this row's checkbox on every bind, so the
            // visibility step at the end acts on the row being returned.
            checkBox = convertView.findViewById(R.id.delete_checkbox);

            TextView content_title = convertView.findViewById(R.id.content_title);
            TextView content_folderName = convertView.findViewById(R.id.content_folderName);
            TextView content_bookInfo = convertView.findViewById(R.id.content_bookInfo);
            TextView content_valid_date = convertView.findViewById(R.id.content_valid_date);
            ImageView content_thumbnail = convertView.findViewById(R.id.content_thumbnail);

            if (content_title != null) {
                // A non-empty main title wins; a null or empty one falls back to the plain title.
                if(content.getMainTitle() != null && !content.getMainTitle().equals("")){
                    content_title.setText(book.getMainTitle());
                }else{
                    content_title.setText(book.getTitle());
                }

            }
            if (content_folderName != null) {
                // The label comes from the static Down_assginmentFragment.context, so that
                // fragment must have set its context before any row is drawn.
                content_folderName.setText(Down_assginmentFragment.context.getResources().getString(R.string.down_folder_name) + " " + book.getFolderName());
            }
            if (content_bookInfo != null) {
                String listInfo;
                // Chinese users see translated genre and subject with wider separators; others see
                // the raw values, e.g. genre "Fiction", subject "Science" and level 3 give
                // "Fiction | Science | Lv3".
                if (auth) {
                    listInfo = translateData.transGenre(book.getGenre()) + "  |  " + translateData.tranSubject(book.getSubject()) + "  |  " + "Lv" + book.getLevel() + "";
                } else {
                    listInfo = book.getGenre() + " | " + book.getSubject() + " | " + "Lv" + book.getLevel() + "";
                }
                content_bookInfo.setText(listInfo);
            }
            if (content_valid_date != null) {

                // The valid-until date is the registration day plus seven calendar days;
                // Calendar.add carries over month ends, so day 28 of a 30-day month becomes day 5
                // of the next month.
                String dateString = book.getRegDate();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date newDate = null;
                Calendar cal = Calendar.getInstance();

                try {
                    newDate = simpleDateFormat.parse(dateString);
                    cal.setTime(newDate);
                    cal.add(Calendar.DATE, 7);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SimpleDateFormat sdf;

                // Chinese users get year-month-day digits; others get year, day of month and a
                // three-letter English month abbreviation, in that order.
                if (auth) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                } else {
                    sdf = new SimpleDateFormat("yyyy-dd-MMM", Locale.ENGLISH);
                }
                String dateString2 = sdf.format(cal.getTime());
                content_valid_date.setText(Down_assginmentFragment.context.getResources().getString(R.string.down_valid_until) + dateString2);

            }
            if (content_thumbnail != null) {

                // The preference file is named by AShared's userId, and its "ID" entry decides
                // below whether the thumbnail is greyed.
                SharedPreferences prefs = context.getSharedPreferences(AShared.getInstance().userId, 0);

                // The thumbnail is a PNG named after the item's title in the app's files folder;
                // decodeFile returns null when the file is missing or can't be decoded, and the
                // default logo is shown instead.
                Bitmap bitmap = BitmapFactory.decodeFile("data/data/" + "com.quavevik.highlightslibrarychina" + "/files/" + content.getTitle() + ".png");

                if (bitmap == null) {
                    content_thumbnail.setImageResource(R.drawable.menu_side_logo_thumnail);
                } else {
                    content_thumbnail.setImageBitmap(bitmap);

                    if (prefs.getString("ID", "none").equals("none")) {
                        setGrayScale(content_thumbnail);
                    }
                }

            }

        }

        // Visibility is set on every bind, so recycled rows follow the current shared mClick
        // value.
        if (mClick) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // The filter is created once and reused, so its lastCheck state carries over from one
        // search to the next.
        if (listFilter == null) {
            listFilter = new ListFilter();
        }
        return listFilter;
    }

    /**
     * 색상을 회색으로 변환하는 메서드
     *
     * @param iv 대상 이미지뷰
     */
    public static void setGrayScale(ImageView iv) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns the colour matrix into a greyscale transform.
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        iv.setColorFilter(filter);

        /* 알파도 같이 조정 (0~1) **/
        iv.setAlpha(0.7f);
    }

    public static void setColorScale(ImageView iv) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 1 gives the identity matrix, which undoes the greyscale filter set by
        // setGrayScale.
        matrix.setSaturation(1);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        iv.setColorFilter(filter);
        /* 알파 원상복구도 해야함, 색상만 원래대로 하면 이미지 사이즈때문에 덮어씌워지는 현상이 있음 **/
        iv.setAlpha(1.0f);
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so the set of image URIs that have already faded in is shared
         * by every adapter instance; each image fades only the first time it is shown.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {

                ImageView imageView = (ImageView) view;
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                int width = params.width;
                // Height is scaled to keep the image's aspect ratio at the layout width, e.g.
                // layout width 200 and a 400x600 image give height 300.
                int height = (int) (((float) loadedImage.getHeight() * width) / loadedImage.getWidth());

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(loadedImage, width, height, false);

                /*비율*/
                float ratio = ((float) scaledBitmap.getWidth()) / ((float) scaledBitmap.getHeight());
                // inverseRatio is the inverse of ratio, height over width.
                float inverseRatio = ((float) scaledBitmap.getHeight()) / ((float) scaledBitmap.getWidth());


                /*
                 * 세로가 더 긴 이미지
                 * */
                if (scaledBitmap.getWidth() < scaledBitmap.getHeight()) {

                    //width를 고정시킨다(높이가 더 긴상태 이므로 height변화가 큼 height<width*ratio 일경우 변화없음)
                    if (params.width < params.height * ratio) {
                        params.width = params.width;
                        // Portrait case, example: params 100x300 and a scaled 200x300 image give
                        // ratio about 0.667; since 100 < 200, width stays 100 and height becomes
                        // about 150.
                        params.height = (int) (params.width / ratio);
                    } else {
                        // Example: params 300x150 with ratio about 0.667; 300 is not below 100, so
                        // height stays 150 and width becomes 100.
                        params.width = (int) (params.height * ratio);
                        params.height = params.height;
                    }

                } else { //width가 더 길다면


                    //height를 고정시킨다(width변화가 큼 width<height*ratio 일경우 변화없음)
                    if (params.height < params.width * inverseRatio) {
                        params.height = params.height;
                        // Example: params 300x100, image 600x400, so inverseRatio is about 0.667. Since
                        // 100 < 200, width becomes 150.
                        params.width = (int) (params.height / inverseRatio);
                    } else {
                        // Example: params 100x300 with inverseRatio about 0.667; 300 is not below
                        // about 67, so width stays 100 and height becomes 66.
                        params.height = (int) (params.width * inverseRatio);
                        params.width = params.width;
                    }

                }
                // Setting the params again makes the view apply the new width and height.
                imageView.setLayoutParams(params);

                SharedPreferences prefs = imageView.getContext().getSharedPreferences(AShared.getInstance().userId, 0);
                String userId = prefs.getString("ID", "none");
                String user_level = prefs.getString("memberPaymentEum", "");

                // Greyscale is used when no ID is stored or when memberPaymentEum is "2" or "3";
                // every other user gets full colour restored.
                if (userId.equals("none")) {
                    setGrayScale(imageView);
                } else if (user_level.equals("2") || user_level.equals("3")) {
                    setGrayScale(imageView);
                } else {
                    setColorScale(imageView);
                }

                if (!displayedImages.contains(imageUri)) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    private class ListFilter extends Filter {

        /**
         * lastCheck is true after filtering an empty query, and publishResults reads and clears it
         * to decide whether to show the no-search message.
         */
        Boolean lastCheck = false;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                // An empty or null query returns the full contents list object itself, which
                // restores every row.
                filterResults.values = contents;
                filterResults.count = contents.size();
                lastCheck = true;
            } else {
                lastCheck = false;
                ArrayList<AssginContent> filteredItem = new ArrayList<>();
                // Query and titles are both upper-cased, so matching is a case-insensitive
                // substring test, e.g. "cat" matches "My CATS".
                String query = constraint.toString().toUpperCase();
                for (AssginContent item : contents) {
                    if (item.getTitle().toUpperCase().contains(query)) {
                        filteredItem.add(item);
                    }
                }

                filterResults.values = filteredItem;
                filterResults.count = filteredItem.size();
            }

            return filterResults;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread and replaces the list that getCount, getItem
            // and getView read.
            filteredItemList = (ArrayList<AssginContent>) results.values;

            // Any match hides both empty-state layouts and shows the list.
            if (results.count > 0) {
                Down_assginmentFragment.noSearchLayout.setVisibility(View.INVISIBLE);
                Down_assginmentFragment.noContentLayout.setVisibility(View.INVISIBLE);
                Down_assginmentFragment.layout_assign.setVisibility(View.VISIBLE);

                notifyDataSetChanged();

                lastCheck = false;
            } else {

                // No rows after an empty query means contents itself is empty, so the no-search
                // message stays hidden and lastCheck is cleared.
                if (lastCheck) {
                    Down_assginmentFragment.noSearchLayout.setVisibility(View.INVISIBLE);
                    lastCheck = false;
                } else {
                    // No match for a real query shows the not-found text followed by the query in
                    // quotes, e.g. query abc ends with "abc" in quotes.
                    Down_assginmentFragment.noSearchLayout.setVisibility(View.VISIBLE);
                    Down_assginmentFragment.no_search_text.setText(Down_assginmentFragment.context.getResources().getString(R.string.down_layout_nofound)
                            + " " + "\"" + constraint.toString() + "\"");
                }

                // With nothing to show, the data is marked invalid rather than just changed.
                notifyDataSetInvalidated();

            }
        }
    }
}
