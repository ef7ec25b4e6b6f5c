/*
 * Builds one order line item from an order JSON object, reading goods id, image, name, price,
 * count and the property_name spec.
 */
package eltario.her.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单商品模块
 */
public class OrderGoodsBean extends GoodsBean {
	public int num;// 商品数目
	public String spec;// 商品信息

	/**
	 * 解析获取的JSONObject的json串，生成订单中的一个商品
	 */
	public static OrderGoodsBean inflateByJson(JSONObject jObject)
			throws JSONException {
		OrderGoodsBean orderGoodsBean = new OrderGoodsBean();
		orderGoodsBean.goods_id =jObject.getString("goodsid");
		orderGoodsBean.imgPath =jObject.getString("image");
		orderGoodsBean.name =jObject.getString("goodsname");
		orderGoodsBean.price =jObject.getDouble("price");
		
		// A missing or JSON-null property_name becomes a fixed placeholder spec instead of
		// throwing.
		if(!jObject.isNull("property_name"))
			orderGoodsBean.spec =jObject.getString("property_name");
		else
			orderGoodsBean.spec ="未知";
		orderGoodsBean.num = jObject.getInt("count");
		return orderGoodsBean;
	}
}
