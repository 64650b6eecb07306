/*
 * Keeps one process-wide zbus broker and producer, set by init, and uses them to publish
 * PushMessageVo objects as JSON and to start topic consumers. sendMsg and consumeMsg read the
 * static fields, so init must run first. consumeMsgs builds its own broker from a URL. close stops
 * the send pool and the shared broker.
 */
package cn.sellelia.zbus.utils;

import cn.sellelia.zbus.vo.PushMessageVo;

import com.xiaoleilu.hutool.json.JSONUtil;

import io.zbus.kit.logging.Logger;
import io.zbus.kit.logging.LoggerFactory;
import io.zbus.mq.Broker;
import io.zbus.mq.Consumer;
import io.zbus.mq.ConsumerConfig;
import io.zbus.mq.Message;
import io.zbus.mq.MessageHandler;
import io.zbus.mq.Producer;
import io.zbus.transport.ResultCallback;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZbusUtils
{
	public static Broker broker = null;
	public static Producer p = null;
	private static Logger logger = LoggerFactory.getLogger(ZbusUtils.class);
	/**
	 * Each sendMsg call queues one task here, so the caller returns before the message is declared
	 * or published.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(32);

	public static void init(Broker broker, Producer p)
	{
		ZbusUtils.broker = broker;
		ZbusUtils.p = p;
	}

	/**
	 * Closes the shared broker and shuts down the send threads.
	 */
	public static void close()
	{
		try
		{
			if (broker != null)
			{
				// Queued sends may still finish, but later sendMsg calls are rejected. This runs
				// only when a broker was set, so without init the pool keeps running.
				executorService.shutdown();
				broker.close();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param topic 消息的topic
	 * @param vo 要发送的消息对象
	 * @throws Exception
	 */
	public static void sendMsg(final String topic, final PushMessageVo vo) throws Exception
	{
		// Publish errors are caught and logged inside the task and never reach the caller.
		executorService.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					// 指定topic
					p.declareTopic(topic);
					// 构建消息对象
					Message msg = new Message();
					msg.setTopic(topic);
					// 将要发送的消息对象转为json
					String body = JSONUtil.toJsonStr(vo);
					msg.setBody(body);
					// 回调接口，发送成功后回调
					p.publishAsync(msg, new ResultCallback<Message>()
					{
						@Override
						public void onReturn(Message result)
						{
							logger.info("send success...");
						}
					});
				} catch (Exception e)
				{
					e.printStackTrace();
					logger.error("publishAsync has error:" + e.getMessage());
				}
			}
		});
	}

	/**
	 * 监听指定topic的消息
	 * 
	 * @param topic 监听的队列名称
	 * @param handler 消息处理器
	 * @throws Exception
	 */
	public static void consumeMsg(String topic, MessageHandler handler) throws Exception
	{
		// Reads the static broker, so it depends on init having run.
		ConsumerConfig config = new ConsumerConfig(broker);
		config.setTopic(topic);// 监听的队列名称
		config.setMessageHandler(handler);
		Consumer consumer = new Consumer(config);
		// The consumer is not kept, so nothing here can stop it later.
		consumer.start();
		System.out.println("consumer '" + topic + "' start success.............");
	}
	
	public static void consumeMsgs(String topic, MessageHandler handler, String url) throws Exception
	{
		// This broker is local to the call, so close does not close it.
		Broker broker = new Broker(url);
		ConsumerConfig config = new ConsumerConfig(broker);
		config.setTopic(topic);// 监听的队列名称
		config.setMessageHandler(handler);
		Consumer consumer = new Consumer(config);
		consumer.start();
	}
}
