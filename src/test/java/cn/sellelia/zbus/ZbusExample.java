package cn.sellelia.zbus;

import cn.sellelia.zbus.utils.ZbusUtils;
import cn.sellelia.zbus.vo.PushMessageVo;

import io.zbus.mq.Broker;
import io.zbus.mq.Message;
import io.zbus.mq.MessageHandler;
import io.zbus.mq.MqClient;
import io.zbus.mq.Producer;
import io.zbus.mq.server.MqServer;
import io.zbus.mq.server.MqServerConfig;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts a zbus server, listens to a topic and sends each argument to it as a vo's content.
 */
public class ZbusExample
{
	/**
	 * Starts a zbus server on 127.0.0.1 with an empty message folder and inits ZbusUtils with it.
	 */
	public static MqServer start(int port) throws Exception
	{
		MqServerConfig config = new MqServerConfig();
		config.setServerHost("127.0.0.1");
		config.setServerPort(port);
		// Each start gets a new temp folder, so two servers or runs never share stored messages.
		config.setMqPath(Files.createTempDirectory("zbus").toString());
		MqServer server = new MqServer(config);
		server.start();
		// Must name the same host and port the server was bound to above.
		Broker broker = new Broker("127.0.0.1:" + port);
		ZbusUtils.init(broker, new Producer(broker));
		return server;
	}

	/**
	 * Declares the topic and waits until the shared broker can route it: a send before that is dropped.
	 */
	public static void declare(String topic) throws Exception
	{
		ZbusUtils.p.declareTopic(topic);
		Message msg = new Message();
		msg.setTopic(topic);
		// At most 500 tries of 10 ms, about 5 s. On timeout it returns without error, so a later
		// send may still be dropped.
		for (int i = 0; i < 500 && ZbusUtils.broker.selectClient(ZbusUtils.p.getProduceServerSelector(), msg).length == 0; i++)
		{
			Thread.sleep(10);
		}
	}

	public static void main(String[] args) throws Exception
	{
		MqServer server = start(15555);
		declare("example");
		// One count per argument. With no arguments, await returns at once.
		final CountDownLatch received = new CountDownLatch(args.length);
		ZbusUtils.consumeMsg("example", new MessageHandler()
		{
			public void handle(Message msg, MqClient client)
			{
				System.out.println(msg.getBodyString());
				received.countDown();
			}
		});
		for (String content : args)
		{
			PushMessageVo vo = new PushMessageVo();
			vo.setContent(content);
			ZbusUtils.sendMsg("example", vo);
		}
		// Waits at most 10 s. Messages that never arrive don't fail the run, which then closes
		// anyway.
		received.await(10, TimeUnit.SECONDS);
		ZbusUtils.close();
		server.close();
		// the consumer that consumeMsg starts would keep the JVM running
		System.exit(0);
	}
}
