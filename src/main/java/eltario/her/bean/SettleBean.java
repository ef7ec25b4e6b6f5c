/*
 * Assembles a checkout from shopping cart items. The static initializers total the items and join
 * their ids and counts into comma-separated strings. The URL helpers turn those strings plus
 * consignee data into request parameters. Each new instance gets its order number and a
 * Unix-seconds timestamp at construction. address must be assigned before getURLSuffix is called.
 */
package eltario.her.bean;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import eltario.her.db.AddressBean;
import eltario.her.db.ShoppingcartBean;

 /**
  * 订单结算类
  *
  */
public class SettleBean {	
	public static final SimpleDateFormat simpleDF = new SimpleDateFormat("yyyyMMdd");
	public static final DecimalFormat decFormat = new DecimalFormat("0000");
	
	public long u_id;//用户id
	public String p_id;//货品id，放在一个字符串里，用逗号分隔
	public String g_id;//商品id，放在一个字符串里，用逗号分隔
	public String it_cnt;//商品数量，与商品id一一对应，也放在一个字符串里，用逗号分隔
	
	public int num;//商品总数目
	public double goods_amount;//商品总金额
	public double shipping_fee;//运费
	public double total_amount;//订单总金额
	
	public AddressBean address;//收货人信息
	public final int payment_id = -1;//支付方式id
    public final int shipping_id = 14;//配送方式
    public final String memo = "通过Android客户端下单";//订单留言
    public final long c_time = System.currentTimeMillis() / 1000;//订单的下单时间
    public final String o_id = getOrderID();//订单编号
    
    public ShoppingcartBean[] beans;
    
    /**
     * Builds "13" + the current yyyyMMdd + a random 0-9999 padded to four digits; e.g. random 42
     * appends "0042", giving a 14-character id.
     */
    public static final String getOrderID(){
    	String _return = "13";
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());
    	_return = _return + simpleDF.format(cal.getTime());
    	int _rand = new Random().nextInt(10000);
    	_return = _return + decFormat.format(_rand);
    	return _return;
    }
    /**
     * 将shoppingcartBean列表解析为SettleBean，并初始化总金额，商品数目等
     */
   public static SettleBean initByShoppingcartBeans(long userID,Vector<ShoppingcartBean> vec){
	   SettleBean settleBean = new SettleBean();
	   settleBean.u_id = userID;
	   settleBean.p_id = "";
	   settleBean.g_id = "";
	   settleBean.it_cnt = "";
	   settleBean.num = 0;
	   settleBean.goods_amount = 0;
	   // With amounts 2 and 1 at prices 10.0 and 5.5, it_cnt becomes "2,1", num 3 and goods_amount
	   // 25.5.
	   for(int k=0;k<vec.size();k++){
		  ShoppingcartBean tmpBean = vec.get(k);
		  settleBean.p_id += tmpBean.product_id+",";
		  settleBean.g_id += tmpBean.goods_id+",";
		  settleBean.it_cnt += tmpBean.amount+",";
		  settleBean.num += tmpBean.amount;
		  settleBean.goods_amount += tmpBean.amount * tmpBean.price;
	   }
	   // Strips the trailing comma; vec must hold at least one item, since an empty string makes
	   // substring(0, -1) throw StringIndexOutOfBoundsException.
	   settleBean.g_id = settleBean.g_id.substring(0,settleBean.g_id.length()-1);
	   settleBean.p_id = settleBean.p_id.substring(0,settleBean.p_id.length()-1);
	   settleBean.it_cnt = settleBean.it_cnt.substring(0,settleBean.it_cnt.length()-1);
	   // shipping_fee is not added, so the total equals the goods amount.
	   settleBean.total_amount = settleBean.goods_amount;
	   return settleBean;
   }
   
   /**
    * 不带用户id的结算，不设置g_id
    */
   public static SettleBean initByShoppingcartBeans(Vector<ShoppingcartBean> vec){
	   SettleBean settleBean = new SettleBean();
	   // -1 marks no user; g_id stays null in this variant, which also needs a non-empty vec for
	   // the trims below.
	   settleBean.u_id = -1;
	   settleBean.p_id = "";
	   settleBean.it_cnt = "";
	   settleBean.num = 0;
	   settleBean.goods_amount = 0;
	   for(int k=0;k<vec.size();k++){
		  ShoppingcartBean tmpBean = vec.get(k);
		  settleBean.p_id += tmpBean.product_id+",";
		  settleBean.it_cnt += tmpBean.amount+",";
		  settleBean.num += tmpBean.amount;
		  settleBean.goods_amount += tmpBean.amount * tmpBean.price;
	   }
	   settleBean.p_id = settleBean.p_id.substring(0,settleBean.p_id.length()-1);
	   settleBean.it_cnt = settleBean.it_cnt.substring(0,settleBean.it_cnt.length()-1);
	   settleBean.total_amount = settleBean.goods_amount;
	   return settleBean;
   }
   
   public String getURLSuffix(String remark)
   {
	   // p_id is emitted first with no key name; the single-argument URLEncoder.encode uses the
	   // platform default charset, and a null address field or remark throws NullPointerException.
	   return p_id+"&"+
			         "name="+URLEncoder.encode(address.name)+"&"+ 
			         "province="+URLEncoder.encode(address.province)+"&"+ 
			         "city="+URLEncoder.encode(address.city)+"&"+ 
			         "regions="+URLEncoder.encode(address.region)+"&"+ 
			         "address="+URLEncoder.encode(address.province+address.city+address.region+address.address)+"&"+ 
			         "phone="+URLEncoder.encode(address.tel)+"&"+ 
			         "num="+it_cnt+"&"+ 
			         "content="+URLEncoder.encode(remark);	               	   
      
   }
   public String getURLFastSuffix(String name,String tel,String addr,String userId,String remark,int ship_id)
   {
	   // Builds a sendOrder command with fixed ctl and appkey values; p_id is sent as goods_id,
	   // userId and the id lists go unencoded, and ship_name is always the encoded
	   // cash-on-delivery label.
	   String cmdStr = "sendOrder"
       +"&ctl="+"paojiao"+"&appkey="+"PaoJiao";
	   cmdStr = cmdStr+"&user_id="+userId+""
			   +"&real_name="+URLEncoder.encode(name)+"&addr="+URLEncoder.encode(addr)+"&phone="+URLEncoder.encode(tel)+""
			   +"&goods_id="+p_id+"&num="+it_cnt+""
			   +"&ship_id="+ship_id+"&ship_name="+URLEncoder.encode("货到付款");
	   
       return cmdStr;
   }
}
