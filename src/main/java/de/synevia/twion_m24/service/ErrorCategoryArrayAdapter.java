/*
 * Binds a list of category beans to rows of the error_category_item layout. Each row shows the
 * bean's title and an image that Picasso loads from the bean's path. Row views are recycled
 * through a view holder kept in the view's tag.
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

public class ErrorCategoryArrayAdapter extends ArrayAdapter {

    public ErrorCategoryArrayAdapter(Context context, int resource, List<ErrorCategoryBeanContainer.CategoryBean> pCategoryList) {
        super(context, resource, pCategoryList);
        mArrayList = pCategoryList;
        mContext = context;
    }

    /**
     * This is the same list object that was passed to the ArrayAdapter superclass, so getView
     * reads the item at the position the superclass counts.
     */
    private List<ErrorCategoryBeanContainer.CategoryBean> mArrayList;
    private Context mContext;

    static class ErrorCategoryViewHolder {
        ImageView image;
        TextView title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ErrorCategoryViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.error_category_item,
                    parent, false);

            holder = new ErrorCategoryViewHolder();

            holder.image = (ImageView) convertView.findViewById(R.id.errorImg);
            holder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            // A recycled row already holds its holder, so the findViewById lookups are not
            // repeated.
            holder = (ErrorCategoryViewHolder) convertView.getTag();
        }

        ErrorCategoryBeanContainer.CategoryBean category =
                mArrayList.get(position);
        holder.title.setText(category.getTitle());

        // fit() sizes the bitmap to the ImageView. The path is evicted from Picasso's memory cache
        // right after the request, so a later bind of the same path does not reuse a cached
        // bitmap.
        Picasso.with(mContext).load(category.getPath())
                .fit().into(holder.image);

        // cache invalidation
        Picasso.with(mContext).invalidate(category.getPath());

        return convertView;
    }
}
