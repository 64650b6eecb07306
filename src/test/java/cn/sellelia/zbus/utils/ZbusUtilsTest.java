/*
 * Tests that objects passed to ZbusUtils.sendMsg arrive, decoded from JSON, at handlers registered
 * through consumeMsg on the shared broker and through consumeMsgs on a broker it builds from an
 * address. A single server on port 15556 is started once for the class, and both topics are
 * declared before any test runs. Each test collects received contents in its own queue and polls
 * with a ten-second limit.
 */
package cn.sellelia.zbus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.sellelia.zbus.ZbusExample;
import cn.sellelia.zbus.vo.PushMessageVo;

import com.xiaoleilu.hutool.json.JSONUtil;

import io.zbus.mq.Message;
import io.zbus.mq.MessageHandler;
import io.zbus.mq.MqClient;
import io.zbus.mq.server.MqServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZbusUtilsTest
{
	private static MqServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = ZbusExample.start(15556);
		// declared before consumeMsgs starts a second broker, which can cost the shared one its subscription
		ZbusExample.declare("shared");
		ZbusExample.declare("own");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		ZbusUtils.close();
		server.close();
		// close ends the send threads
		Field pool = ZbusUtils.class.getDeclaredField("executorService");
		pool.setAccessible(true);
		// awaitTermination returns false if the pool is still running after ten seconds, which
		// fails the class teardown.
		assertTrue(((ExecutorService) pool.get(null)).awaitTermination(10, TimeUnit.SECONDS));
	}

	private static MessageHandler into(final BlockingQueue<String> contents)
	{
		return new MessageHandler()
		{
			public void handle(Message msg, MqClient client)
			{
				// Each body is parsed back into a PushMessageVo, so the queue holds just the
				// content string the sender set.
				contents.add(JSONUtil.toBean(msg.getBodyString(), PushMessageVo.class).getContent());
			}
		};
	}

	private static void send(String topic, String content) throws Exception
	{
		PushMessageVo vo = new PushMessageVo();
		vo.setContent(content);
		ZbusUtils.sendMsg(topic, vo);
	}

	@Test
	public void sendMsgReachesConsumeMsgHandler() throws Exception
	{
		BlockingQueue<String> contents = new LinkedBlockingQueue<>();
		ZbusUtils.consumeMsg("shared", into(contents));
		send("shared", "hello");
		send("shared", "world");
		// A set is used because the two messages may arrive in either order; a poll that times out
		// adds null and fails the comparison.
		HashSet<String> got = new HashSet<>();
		got.add(contents.poll(10, TimeUnit.SECONDS));
		got.add(contents.poll(10, TimeUnit.SECONDS));
		assertEquals(new HashSet<>(Arrays.asList("hello", "world")), got);
	}

	@Test
	public void consumeMsgsListensThroughNewBroker() throws Exception
	{
		BlockingQueue<String> contents = new LinkedBlockingQueue<>();
		// The address is that of the server started in start, so the producer's sends reach this
		// separate listener.
		ZbusUtils.consumeMsgs("own", into(contents), "127.0.0.1:15556");
		send("own", "own broker");
		assertEquals("own broker", contents.poll(10, TimeUnit.SECONDS));
	}
}
