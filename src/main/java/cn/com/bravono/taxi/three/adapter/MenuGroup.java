/*
 * Header entry for a category list that shows a plain title string in three_listitem_group. It is
 * not clickable, and it sits alongside MenuChild entries under the CategoryListItem interface.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.garviria.driver.R;

public class MenuGroup implements CategoryListItem<String>{

	String	title;
	 
    public MenuGroup(String title) {
        this.title = title;
    }

    @Override
    public int getLayout() {
        return R.layout.three_listitem_group;
    }
    
    @Override
    public boolean isClickable() {
        // Returning false is what sets header rows apart from the clickable MenuChild rows.
        return false;
    }
    @Override
    public View getView(Context context, View view, LayoutInflater inflater) {
        if (view == null) {
            view = inflater.inflate(R.layout.three_listitem_group, null);
        }
        final TextView tv = (TextView) view.findViewById(R.three.three_listitem_group_text);
        tv.setText(title);
        return view;
    }

    @Override
    public int getItemId() {
        // Every group reports id 0, so the id cannot tell one header from another.
        return 0;
    }

	@Override
	public String getValue() {
		return title;
	}
    
}
