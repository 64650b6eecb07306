package cn.sellelia.zbus.vo;

/**
 * The message that ZbusUtils.sendMsg publishes as JSON.
 */
public class PushMessageVo
{
	/**
	 * The text that is pushed.
	 */
	private String content;

	/**
	 * JSON conversion goes through this getter and setter, so "content" is the key.
	 */
	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
