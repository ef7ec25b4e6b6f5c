/*
 * Holds the quantity of one shopping cart item as a public field.
 */
package eltario.her.bean;

/**
 * 购物车商品的数量
 * 
 */
public class AmountBean {
	public int amount;
}
