/*
 * Plain holder for one user comment; callers fill the fields directly.
 */
package eltario.her.bean;

public class CommentBean {
	public String author;
	public String title;
	public String time;
	public String comment;
	public String reply;

	public CommentBean() {

	}

}
