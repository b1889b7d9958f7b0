/*
 * Clickable entry in a category list that wraps a MenuBean. It inflates three_listitem when no
 * view is passed in, shows the menu name and reports the bean's id. MenuGroup supplies the
 * non-clickable headers through the same CategoryListItem interface.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.bravono.taxi.bean.MenuBean;
import cn.garviria.driver.R;

public class MenuChild  implements CategoryListItem<MenuBean> {

	MenuBean	menu;
	
    public MenuChild(MenuBean menu) {
        this.menu = menu;
    }
      
    @Override
    public int getLayout() {
        return R.layout.three_listitem;
    }
    
    @Override
    public boolean isClickable() {
        return true;
    }
    @Override
    public View getView(Context context, View view, LayoutInflater inflater) {
        // A non-null view is used without checking its layout. It must come from three_listitem,
        // or the lookup below returns null and setText fails.
        if (view == null) {
            view = inflater.inflate(R.layout.three_listitem, null);
        }
        final TextView name = (TextView) view.findViewById(R.three.three_listitem_text);
        name.setText(menu.getName());
        switch (menu.getState()) {
        default:
        }
        return view;
    }

    @Override
    public int getItemId() {
        // The item id is the bean's own id, unlike MenuGroup, which always returns 0.
        return menu.getId();
    }

	@Override
	public MenuBean getValue() {
		return menu;
	}

}
