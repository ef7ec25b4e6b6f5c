/*
 * Plain holder pairing a color's display name with its image path.
 */
package eltario.her.bean;

public class ColorBean {
	public String imgPath;
	public String name;
}
