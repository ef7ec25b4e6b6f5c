/*
 * Parses one order JSON object into an OrderBean holding the order summary, the consignee details
 * and a single OrderGoodsBean built from the same object. The raw JSON text is kept in jsonStr.
 * The color and size split from property_name are copied onto that goods entry.
 */
package eltario.her.bean;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单模块
 */
public class OrderBean {
	public String jsonStr;
	public String order_id;// 订单号
	public int goodsCount;// 商品件数
	public String order_status;// 订单状态
	public double order_amount;// 订单金额
	public int payment_id;// 支付标识
	public long fee_id;// 运费标识
	public String order_time;// 订单生成时间
	public String order_name;// 收货人姓名
	public String order_address;// 收货人地址
	public String order_tel;// 收货人电话

	public String goods_size;// 商品尺寸
	public String goods_color;// 商品颜色
	/**
	 * 商品列表
	 */
	public OrderGoodsBean[] goodsBeans;
	/**
	 * Each inflateByJson call adds exactly one entry here; goodsBeans is not filled by it.
	 */
	public Vector<OrderGoodsBean> vecOrderGoodsBeans = new Vector<OrderGoodsBean>();

	/**
	 * 解析获取的JSONObject的json串，生成订单及其中的商品
	 */
	public static OrderBean inflateByJson(JSONObject jObject)
			throws JSONException {
		OrderBean orderBean = new OrderBean();
		orderBean.jsonStr = jObject.toString();

		orderBean.order_id = jObject.getString("orderid");
		orderBean.order_status = jObject.getString("status");
		orderBean.order_amount = jObject.getDouble("allprice");

		orderBean.order_time = jObject.getString("ordertime");
		orderBean.order_name = jObject.getString("name");
		orderBean.order_address = jObject.getString("address");
		orderBean.order_tel = jObject.getString("phone");

		// property_name 形如 "颜色/尺寸"
		String tmp = jObject.getString("property_name");
		// Splits at the first slash: "red/XL" gives color "red" and size "XL"; with no slash both
		// stay null.
		int pos = tmp.indexOf("/");
		if(pos != -1){
			orderBean.goods_color = tmp.substring(0, pos);
			orderBean.goods_size = tmp.substring(pos+1,tmp.length());
		}
		OrderGoodsBean orderGoodsBean = OrderGoodsBean.inflateByJson(jObject);
		orderGoodsBean.color = orderBean.goods_color;
		orderGoodsBean.size = orderBean.goods_size;
		// goodsCount starts at 0, so it ends up equal to the single item's count.
		orderBean.goodsCount = orderBean.goodsCount + orderGoodsBean.num;
		orderBean.vecOrderGoodsBeans.add(orderGoodsBean);
		return orderBean;
	}
}
