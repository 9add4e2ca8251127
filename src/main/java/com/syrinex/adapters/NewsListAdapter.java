/*
 * Binds a list of News items to rows that show a title, a body and an image loaded by Picasso,
 * with a progress bar until the load ends. The views of each row are cached in a Holder stored as
 * the row tag, so recycled rows skip the lookups. Every bind attaches new click and touch
 * listeners that capture the current item. A reused row therefore opens the right link, and its
 * plus icon reacts to presses.
 */
package com.syrinex.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syrinex.R;
import com.syrinex.helpersJSON.News;
import com.syrinex.utils.TextViewEx;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NewsListAdapter extends ArrayAdapter<News> {
    private Context context;
    private int layoutResID;
    /**
     * The same list is handed to the superclass; getView and getCount read from it directly.
     */
    private List<News> mNewsList;

    public NewsListAdapter(Context context, int layoutResourceID, List<News> data) {
        super(context, layoutResourceID, data);
        this.context = context;
        this.layoutResID = layoutResourceID;
        mNewsList = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final Holder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a new Holder. Otherwise the Holder set here earlier is read back
        // from the tag.
        if (row == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = mInflater.inflate(layoutResID, parent, false);
            holder = new Holder();
            holder.mTitleTextViewEx = (TextViewEx) row.findViewById(R.id.tv_news_title);
            holder.mBodyTextViewEx = (TextViewEx) row.findViewById(R.id.tv_news_text);
            holder.mImageView = (ImageView) row.findViewById(R.id.imageView_news);
            holder.mProgressBar = (ProgressBar) row.findViewById(R.id.progressBar_news);
            holder.mPlusImageView = (ImageView) row.findViewById(R.id.imageView_plus);
            holder.mainLinearLayout = (LinearLayout) row.findViewById(R.id.linear_list_elem_news);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }
        final News news = mNewsList.get(position);

        holder.mTitleTextViewEx.setText(news.getTitle(), true);
        holder.mBodyTextViewEx.setText(news.getBody(), true);
        // Shown on every bind because a recycled row may still have it hidden from the previous
        // item's load; both callbacks hide it again.
        holder.mProgressBar.setVisibility(View.VISIBLE);

        Picasso p = Picasso.with(context);
        // Success and error end the same way: the spinner goes and the plus icon is reset, so a
        // failed image never leaves the row spinning.
        p.load(news.getImageURL()).into(holder.mImageView, new Callback() {
            @Override
            public void onSuccess() {
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mPlusImageView.setImageResource(R.drawable.plus);
            }

            @Override
            public void onError() {
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mPlusImageView.setImageResource(R.drawable.plus);
            }
        });

        holder.mainLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String webURL = news.getWebURL();
                // Backslashes are stripped before parsing, so "a\/b" becomes "a/b".
                webURL = webURL.replace("\\", "");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
                // The context is not necessarily an Activity, and starting an activity from any
                // other context needs the new-task flag.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
            }
        });

        // Only swaps the plus icon: the pressed image on ACTION_DOWN and the plain one for any
        // other action.
        holder.mainLinearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        holder.mPlusImageView.setImageResource(R.drawable.plus_selected);
                        break;
                    case MotionEvent.ACTION_SCROLL:
                        holder.mPlusImageView.setImageResource(R.drawable.plus);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        holder.mPlusImageView.setImageResource(R.drawable.plus);
                        break;
                    case MotionEvent.ACTION_UP:
                        holder.mPlusImageView.setImageResource(R.drawable.plus);
                        break;
                    default:
                        holder.mPlusImageView.setImageResource(R.drawable.plus);
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires.
                return false;
            }
        });
        return row;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mNewsList == null ? 0 : mNewsList.size();
    }

    /**
     * Child views of one inflated row, kept as its tag.
     */
    static class Holder {
        public TextViewEx mTitleTextViewEx;
        public TextViewEx mBodyTextViewEx;
        public ImageView mImageView;
        public ProgressBar mProgressBar;
        public ImageView mPlusImageView;
        public LinearLayout mainLinearLayout;
    }
}
