/*
 * Binds a list of error code beans to rows of error_category_item, the same row layout the
 * category adapter uses. Each row shows the bean's code as its title and an image that Picasso
 * loads from the bean's path. Rows are recycled through a view holder stored in the view's tag.
 */
package de.synevia.twion_m24.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.synevia.twion_m24.R;

import java.util.List;

/**
 * Adapter that shows error codes together with their images.
 *
 */
public class ErrorCodeArrayAdapter extends ArrayAdapter {

    public ErrorCodeArrayAdapter(Context context, int resource, List<ErrorCodeBeanContainer.CodeBean> pErrorCodeArrayFullList) {
        super(context, resource, pErrorCodeArrayFullList);
        mArrayList = pErrorCodeArrayFullList;
        mContext = context;
    }

    /**
     * Holds the same list that was passed to the superclass. In ErrorCodeMultiViewFragment this is
     * the filtered list, so positions match its entries.
     */
    private List<ErrorCodeBeanContainer.CodeBean> mArrayList;
    private Context mContext;

    static class ErrorCodeViewHolder {
        ImageView image;

        TextView title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ErrorCodeViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.error_category_item,
                    parent, false);

            holder = new ErrorCodeViewHolder();

            holder.image = (ImageView) convertView.findViewById(R.id.errorImg);
            holder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (ErrorCodeViewHolder) convertView.getTag();
        }

        ErrorCodeBeanContainer.CodeBean errorCode =
                mArrayList.get(position);
        // The row text is the code string, not the message; the detail view shows the message
        // instead.
        holder.title.setText(errorCode.getCode());

        // The path is evicted from Picasso's memory cache right after the request, so a re-bound
        // row loads it again.
        Picasso.with(mContext).load(errorCode.getPath())
                .fit().into(holder.image);

        // cache invalidation
        Picasso.with(mContext).invalidate(errorCode.getPath());

        return convertView;
    }
}
