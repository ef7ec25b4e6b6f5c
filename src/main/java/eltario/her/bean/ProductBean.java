/*
 * Pairs a product variant id with its size$color key, the key findProductBean matches.
 */
package eltario.her.bean;

/**
 *商品的信息：
 *存储性质：product_id，product_size$color
 * 
 */
public class ProductBean {

	public String product_id;
	public String product_size$color;

	public  String toString() {
        String msg = "product_id["+this.product_id+"]";
        msg += "product_colors["+this.product_size$color+"]";
        return msg;
    }
}
