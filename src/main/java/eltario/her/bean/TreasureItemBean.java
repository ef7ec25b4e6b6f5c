/*
 * Treasure library category entry: icon, name, plus own, second-level and parent ids.
 */
package eltario.her.bean;

import android.graphics.drawable.Drawable;

/**
 *宝物库的分类基类，包括名字，图标
 * 
 */
public class TreasureItemBean {
	public Drawable itemIcon;
   public String itemName;
   
	public long cat_id;// 分类id
	public long second_id;// 二级分类id
	public long parent_id;// 父类的id
	
}
