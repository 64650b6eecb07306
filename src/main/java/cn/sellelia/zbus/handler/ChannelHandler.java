/*
 * Declares an empty public class with no fields or methods.
 */
package cn.sellelia.zbus.handler;

public class ChannelHandler
{
}
