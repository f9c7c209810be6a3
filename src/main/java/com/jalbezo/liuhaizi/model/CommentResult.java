/*
 * Response envelope holding a list of reviews together with the common status block.
 */
package com.jalbezo.liuhaizi.model;

import java.util.ArrayList;

/**
 * @see Comment
 *
 */
public class CommentResult {
	
	public CommonHttpResult meta;
	public ArrayList<Comment> data;
}
