/*
 * Extends the basic goods record with brand, description, gallery images, comments and product
 * variants, and supplies static helpers that build those arrays from JSON arrays or copy string
 * arrays. Variants are ProductBean entries keyed by a size$color string. findProductBean searches
 * arrProduct, which must be filled (for example from initProducts) before it is called. The price
 * getters override the base ones so an unset market price shows a placeholder instead of being
 * derived.
 */
package eltario.her.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.util.Tools;

/**
 *商品的详细类：
 *基本属性：商品的名称，商品的样图的路径，商品的价格，商品的品牌
 *颜色:无数种,存为color数组
 *尺寸：也无数种
 *
 */
public class GoodsDetailBean extends GoodsBean {
    
public String brand;
public String desc;
public String[] arrGalleryImgPath;

public CommentBean[] arrComment;

public String[] arrSize;
public String[] arrColor;
public String[] arrProduct_id;
public ProductBean[] arrProduct;

	/**
	 * Returns a new array with the same elements in the same order; a null input throws
	 * NullPointerException.
	 */
	public static String[] initColors(String[] strArray) throws JSONException{
		 String[] cArray = null;
			int cCount = strArray.length;
			cArray =new String[cCount];
			for (int k = 0; k < cCount; k++) {	
					   cArray[k] = strArray[k];
			    }			
		return cArray;		
	}
	
	public static String[] initGalleryImgPath(JSONArray jArray)
			throws JSONException {
		String[] pathArray = null;
		int count = jArray.length();
		pathArray = new String[count];
		for (int k = 0; k < count; k++) {
			JSONObject objData = jArray.getJSONObject(k);
			// Each element must be an object with an "image" key, or a JSONException is thrown.
			pathArray[k] = objData.getString("image");
		}
		return pathArray;
	}	
	
	public static ProductBean[] initProducts(JSONArray jArray)
			throws JSONException {
		ProductBean[] pArray = null;
		int count = jArray.length();
		pArray = new ProductBean[count];
		for (int k = 0; k < count; k++) {
			JSONObject objData = jArray.getJSONObject(k);
			ProductBean pBean = new ProductBean();
			pBean.product_id = objData.getString("property_id");
			// The server's property_name becomes the size$color key that findProductBean matches
			// on.
			pBean.product_size$color  = objData.getString("property_name");
			pArray[k] = pBean;
		}
		return pArray;
	}
	
	public static CommentBean[] initComments(JSONArray jArray)
			throws JSONException {
		CommentBean[] ccArray = null;
		int count = jArray.length();
		ccArray = new CommentBean[count];
		for (int k = 0; k < count; k++) {
			JSONObject objData = jArray.getJSONObject(k);
			// title and reply stay null; only author, time and content are read.
			CommentBean cBean = new CommentBean();
			cBean.author = objData.getString("username");
			cBean.time = objData.getString("commenttime");
			cBean.comment = objData.getString("content");			
			ccArray[k] = cBean;
		}
		return ccArray;
	}
	
	public String getShowPrice()
	 {
		String price_txt = "";
		if (this.price == -1)
		{
			price_txt = "￥待定";
		}
		else
		{
			price_txt = Tools.formatePrice(this.price);
		}
		return price_txt;
	}
	public String getShowMartPrice()
	{
		String price_txt = "";
		// Unlike GoodsBean, an unset mark_price is not filled in from price here.
		if(this.mark_price == -1)
		{
			price_txt = "￥待定";
		}
		else
		{
			price_txt = Tools.formatePrice(this.mark_price);
		}
		return price_txt;
	}
		public static String[] initSizes(String[] strArray) throws JSONException{
			 String[] sArray = null;
				int sCount = strArray.length;
				sArray =new String[sCount];
				for (int k = 0; k < sCount; k++) {	
						   sArray[k] = strArray[k];
				    }			
			return sArray;		
		}
		/**
		 * ProductBean=size$color
		 */
		public ProductBean findProductBean(String size$color)
		{
			ProductBean resultBean = null;
			int count = arrProduct.length;
			for (int k = 0; k < count; k++) {
			
				ProductBean pBean = arrProduct[k];
				// A null key matches nothing, so the result is null; it is also null when no
				// product matches, and the first match wins.
				if (size$color != null) 
				{
					if(pBean.product_size$color.equals(size$color))
					{
						resultBean = pBean;
						break;
					}
				}			
			}
			return resultBean;
		}			 			
}
