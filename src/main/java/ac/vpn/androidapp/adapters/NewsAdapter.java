/*
 * Turns a JSON array of news entries into NewsModel objects and shows them as rows in a list, each
 * with a formatted date and a title. extractNews parses the raw string into models, the models are
 * handed to the adapter's list, and getView binds one model per row through a cached ViewHolder. A
 * tap on a row passes that row's model to the AdapterCallback. getMaxId scans the current list for
 * the highest id, and setTheme restyles rows by triggering a rebind.
 */
package ac.vpn.androidapp.adapters;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter {

    //vars
    private Context mContext;
    /**
     * Never null after construction, because setDataList swaps null for an empty list; a non-null
     * list is kept by reference, not copied.
     */
    private List<NewsModel> dataList;
    private LayoutInflater inflater;
    private AdapterCallback adapterCallback;
    /**
     * Passed to setThemedAppearance on each themed view when a row layout is first inflated.
     */
    int theme;

    public NewsAdapter(Context context, List<NewsModel> dataList, AdapterCallback callback, int theme) {
        mContext = context;
        setDataList(dataList);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapterCallback = callback;
        this.theme = theme;
    }

    @Override
    public int getCount() {
        try {
            return dataList.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        try {
            return dataList.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Standard view-holder reuse: the child views are looked up once per inflated row and
        // cached in the tag, so recycled rows skip findViewById.
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.news_item_view, parent, false);
            holder = new ViewHolder();
            holder.llNewsItemContainer = view.findViewById(R.id.llNewsItemContainer);
            holder.tvDate = view.findViewById(R.id.tvDate);
            holder.tvTitle = view.findViewById(R.id.tvTitle);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        holder.llNewsItemContainer.setThemedAppearance(theme);
        holder.tvDate.setThemedAppearance(theme);
        holder.tvTitle.setThemedAppearance(theme);

        // getItem returns null for a position outside the list, and then the row is returned
        // without new text or click listener.
        final NewsModel item = (NewsModel) getItem(position);
        if (item != null) {
            holder.tvDate.setText(item.getFormattedDate());

            // The format resource receives the title and an empty second argument, so the text is
            // built from the title alone.
            String titleAndSubtitle = mContext.getString(R.string.two_strings_with_space_betwwen, item.getTitle(), "");

            SpannableString spannable = new SpannableString(titleAndSubtitle);

            // The span runs from length-1 to length, so only the final character of the formatted
            // text is drawn in blue.
            spannable.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blue)),
                    titleAndSubtitle.length() - 1 - 0, titleAndSubtitle.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            holder.tvTitle.setText(spannable);
            // A new listener is set on every bind because a recycled row may have been bound to
            // another item; the final item captured here is what the callback receives.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (adapterCallback != null) {
                        adapterCallback.onItemClick(item);
                    }
                }
            });
        }

        return view;
    }

    //region Methods
    public void setDataList(List<NewsModel> list) {
        // Because the caller's list is stored as is, later changes to it show up in the adapter,
        // and clear() empties that same list.
        dataList = list == null ? new ArrayList<NewsModel>() : list;
    }

    public void clear() {
        if (dataList != null) {
            dataList.clear();
        }
    }

    /**
     * notifyDataSetChanged asks the list to rebind visible rows with the new value.
     */
    public void setTheme(int theme) {
        this.theme = theme;
        notifyDataSetChanged();
    }

    /**
     * Returns -1 when the list is empty or holds only null items; for ids 3, 7 and 5 the loop
     * keeps 3, then 7, and returns 7.
     */
    public int getMaxId() {
      int maxId = -1;
      if (dataList != null && !dataList.isEmpty()) {
          for (NewsModel item : dataList) {
              if (item != null
                      && item.getId() > maxId) {
                  maxId = item.getId();
              }
          }
      }

      return maxId;
    }
    //endregion

    //region Model Class
    public static class NewsModel {

        //vars
        public int id;
        public Date date;
        public String title;
        public String url;

        public NewsModel(int news_id, Date news_date, String news_title, String news_url) {
            this.id = news_id;
            this.date = news_date;
            this.title = news_title;
            this.url = news_url;
        }

        /**
         * Missing keys do not throw here: optInt gives 0 for an absent id, and optString with a
         * null fallback gives null for an absent title or url.
         */
        public NewsModel(JSONObject jsonObject) throws JSONException {

            setId(jsonObject.optInt("id"));
            setTitle(jsonObject.optString("title", null));

            String tmpDate = jsonObject.optString("date", null);
            // Parses two-digit day, month and year separated by slashes; the fallback value set
            // next stays in place if parsing fails.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.US);
            Date date = new Date();

            // Falls back to the current date when the date is missing or malformed
            if (tmpDate != null) {
                try {
                    date = dateFormat.parse(tmpDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            setDate(date);

            setUrl(jsonObject.optString("url", null));
        }

        public int getId() {
            return id;
        }

        private void setId(int id) {
            this.id = id;
        }

        private Date getDate() {
            return date;
        }

        private void setDate(Date date) {
            this.date = date;
        }

        /**
         * Formats as unpadded day, full English month name and four-digit year; any exception
         * while formatting makes the method return null instead of a string.
         */
        public String getFormattedDate() {
            String result = null;
            try{
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.US);
                result = dateFormat.format(getDate());
            }catch(Exception e) {

            }
            return result;
        }

        public String getTitle() {
            return title;
        }

        private void setTitle(String title) {
            this.title = CommonUtilities.checkString(title, null);
        }

        public String getUrl() {
            return url;
        }

        private void setUrl(String url) {
            this.url = CommonUtilities.checkString(url, null);
        }

        /**
         * True only when the url is non-null, not blank after trimming, and matched in full by the
         * platform's web URL pattern.
         */
        public boolean hasUrl(){
            return getUrl() != null
                    && getUrl().trim().length() > 0
                    && Patterns.WEB_URL.matcher(getUrl()).matches();
        }

        /***
         * Extract list of NewsModel from json array string.
         */
        public static List<NewsModel> extractNews(String news_json) {

            // Always returns a list, never null; blank or null input gives an empty one.
            List<NewsModel> newsList = new ArrayList<>();

            if (news_json == null
                    || news_json.trim().length() == 0) {
                return newsList;
            }

            JSONArray newsArray = null;

            try {
                // On malformed JSON the array stays null, the loop below is skipped and the empty
                // list is returned.
                newsArray = new JSONArray(news_json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (newsArray != null
                    && newsArray.length() > 0) {

                NewsModel item;

                for (int i = 0; i < newsArray.length(); i++) {
                    item = null;

                    try {
                        // A JSONException from one entry only drops that entry; the remaining
                        // entries are still converted.
                        item = new NewsModel(newsArray.optJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (item != null) {
                        newsList.add(item);
                    }
                }
            }

            return newsList;
        }
    }
    //endregion

    //region Inner Classes
    private static final class ViewHolder {
        public ThemedLinearLayout llNewsItemContainer;
        public ThemedTextView tvDate;
        public ThemedTextView tvTitle;
    }
    //endregion

    //region Interfaces
    public interface AdapterCallback {
        void onItemClick(NewsModel model);
    }
    //endregion
}
