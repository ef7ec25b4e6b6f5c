/*
 * Shows the comments on a goods item from a CommentBean array, one row per comment with its text,
 * author and time. A null array gives an empty list. getItemId returns 0 for every row, so rows
 * cannot be told apart by id.
 */
package eltario.her.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import eltario.her.R;
import eltario.her.bean.CommentBean;

public class GoodsCommentAdapter extends BaseAdapter {
    private Activity owner;
    private CommentBean[] beans;
    private LayoutInflater inflater;

    public GoodsCommentAdapter(Activity owner, CommentBean[] beans) {
        this.owner = owner;

        this.beans = beans;

        this.inflater = this.owner.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return (beans != null ? beans.length : 0);
    }

    @Override
    public Object getItem(int position) {
        return (beans != null) ? beans[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layItem = (LinearLayout) convertView;

        if (layItem == null) {
            layItem = (LinearLayout) inflater.inflate(
                    R.layout.list_comment_detail, null);
            convertView = layItem;
        }

        // The background is reset on each bind, so a recycled row starts from the normal list
        // background.
        layItem.setBackgroundResource(R.drawable.list_bg_normal);

        TextView txtWord = (TextView) layItem
                .findViewById(R.id.comment_detail);

        TextView txtName = (TextView) layItem.findViewById(R.id.author);

        TextView txtTime = (TextView) layItem
                .findViewById(R.id.comment_time);

        CommentBean bean = beans[position];

        // The comment text is substituted into a format resource; the time is shown through
        // String.valueOf with no further formatting.
        txtWord.setText(owner.getString(R.string.commentWord, bean.comment,
                1));
        txtName.setText(bean.author);
        txtTime.setText(String.valueOf(bean.time));

        return layItem;
    }

}
