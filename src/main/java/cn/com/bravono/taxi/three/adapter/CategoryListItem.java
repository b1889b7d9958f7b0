package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A row of a categorized menu list: a group header or a clickable entry carrying a value.
 */
public interface CategoryListItem<T> {

	int getLayout();

	boolean isClickable();

	View getView(Context context, View convertView, LayoutInflater inflater);

	int getItemId();

	T getValue();
}
