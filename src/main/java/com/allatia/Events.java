/*
 * Plain data holders for social login, user list, score and custom events. They have only public
 * fields and no methods. nx_score_t alone gives its fields initial values, so a new score starts
 * with non-null strings and zero score and rank.
 */
package com.allatia;

public class Events {
		
	public static class nx_social_event_t
	{
	  public int payload_size;
	  public byte response_type[];
	  public byte service[];
	  public byte payload[]; 
	}

	
	
	public static class nx_social_login_event_t
	{
	  public boolean login;

	  public long score;
	  public byte user_id[];
	  public byte user_name[];
	  public byte error_str[];
	}

	public static class nx_social_users_event_t
	{
		public int user_count;
		public String user_id[];
		public String user_name[];
		public long user_score[];
	}
	
	public static class nx_score_t
	{
		  public String player_id="";
		  public String display_name="";
		  public long score=0;
		  public long rank=0;
		  public String user_data="";

		 
	}
	
	public static class nx_custom_event_t
	{
		public String custom_name;
		public String parm1;
		public String parm2;
	}

}
