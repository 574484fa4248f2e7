/*
 * Tests the groups, monitoring and runtime services through a ClusterClient, as an outside program
 * reaches them, on one node that starts before any test runs. send wraps each message in
 * ClusterClient.Send to /user/middleware/<service> with a probe as sender, so replies go straight
 * to that probe. The GroupState test instead creates the persistent actor directly to check
 * journal recovery.
 */
package net.quamemex.middleware

import akka.actor.{ActorSystem, PoisonPill, Props}
import akka.cluster.Cluster
import akka.contrib.pattern.{ClusterClient, DistributedPubSubExtension, DistributedPubSubMediator}
import akka.testkit.TestProbe
import net.quamemex.middleware.api.Groups._
import net.quamemex.middleware.api.Monitoring._
import net.quamemex.middleware.api.Runtime._
import net.quamemex.middleware.api.{Agent, Group}
import net.quamemex.middleware.groups.GroupState
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.concurrent.duration._

object ServicesTest {
  var system: ActorSystem = _
  var client: akka.actor.ActorRef = _

  @BeforeClass def startNode(): Unit = {
    system = TestNode.start(2600)
    // Receptionist on the node's Akka port 2600, the client's only contact point.
    val receptionist = system.actorSelection("akka.tcp://ClusterSystem@127.0.0.1:2600/user/receptionist")
    client = system.actorOf(ClusterClient.props(Set(receptionist)))
  }

  @AfterClass def stopNode(): Unit = system.shutdown()
}

/** The three services, reached as a cluster client reaches them. */
class ServicesTest {
  import ServicesTest._

  private def probe() = TestProbe()(system)

  private def send(service: String, msg: Any, from: TestProbe): Unit =
    // There is only one node, so localAffinity has no visible effect here.
    client.tell(ClusterClient.Send("/user/middleware/" + service, msg, localAffinity = false), from.ref)

  @Test def groupsServiceSubscribesListsAndDropsStoppedSubscribers(): Unit = {
    val agent = probe()
    val asker = probe()
    send("groups", Subscribe(Group("chat"), agent.ref), agent)
    // The longer wait on the first reply covers the client's connection to the receptionist.
    agent.expectMsg(10.seconds, SubscribeAck(Subscribe(Group("chat"), agent.ref)))
    send("groups", GetGroupList, asker)
    assertTrue(asker.expectMsgType[GroupList](10.seconds).groups contains "chat")

    // A group's topic is "/user/groups/" plus its name, and a publish there through the mediator
    // reaches the subscriber without going through the groups service.
    DistributedPubSubExtension(system).mediator ! DistributedPubSubMediator.Publish("/user/groups/chat", "hello")
    agent.expectMsg("hello")

    // Leaving another group keeps the subscriber watched for the groups it stays in.
    send("groups", Subscribe(Group("other"), agent.ref), agent)
    send("groups", Unsubscribe(Group("other"), agent.ref), agent)
    send("groups", GetGroupList, asker)
    // "other" is gone because its only subscriber left. The agent stays watched for "chat", which
    // the next step relies on.
    assertFalse(asker.expectMsgType[GroupList].groups contains "other")

    system.stop(agent.ref)
    // Stopping the agent removes it through Terminated asynchronously, so the check is retried
    // until it holds or times out.
    asker.awaitAssert {
      send("groups", GetGroupList, asker)
      assertFalse(asker.expectMsgType[GroupList].groups contains "chat")
    }
  }

  @Test def groupStateRecoversItsGroupsFromTheJournal(): Unit = {
    val agent = probe()
    val asker = probe()
    // The actor name fixes the persistence id at /user/recovered-state, so the second actor reuses
    // the name to replay the same journal. The name is only free after Terminated, hence the
    // watch.
    val state = system.actorOf(Props[GroupState], "recovered-state")
    state ! Subscribe(Group("news"), agent.ref)
    state.tell(GetGroupList, asker.ref)
    asker.expectMsg(GroupList(List("news")))
    asker.watch(state)
    state ! PoisonPill
    asker.expectTerminated(state)

    val recovered = system.actorOf(Props[GroupState], "recovered-state")
    recovered.tell(GetGroupList, asker.ref)
    asker.expectMsg(GroupList(List("news")))

    // The last subscriber's unsubscribe drops the group.
    recovered ! Unsubscribe(Group("news"), agent.ref)
    recovered.tell(GetGroupList, asker.ref)
    // Nil: the group's last subscriber left and the group was dropped.
    asker.expectMsg(GroupList(Nil))
  }

  @Test def monitoringServiceWatchesAgentsAndListsNodes(): Unit = {
    val agent = probe()
    val watcher = probe()
    val quitter = probe()
    val asker = probe()
    // Register gets no reply, so later steps assume it has already arrived.
    send("monitoring", Register("agent-1", agent.ref), asker)
    send("monitoring", Watch("agent-1", watcher.ref), watcher)
    watcher.expectMsg(10.seconds, AgentFound(true))
    send("monitoring", Watch("agent-1", quitter.ref), quitter)
    quitter.expectMsg(AgentFound(true))
    send("monitoring", Unwatch("agent-1", quitter.ref), quitter)
    // An unregistered name is answered with AgentFound(false).
    send("monitoring", Watch("nobody", asker.ref), asker)
    asker.expectMsg(AgentFound(false))
    send("monitoring", GetAgentList, asker)
    asker.expectMsg(AgentList(List(Agent("agent-1"))))

    system.stop(agent.ref)
    watcher.expectMsg(AgentTerminated("agent-1"))
    // Unwatch removed quitter, so only watcher hears of the termination.
    quitter.expectNoMsg(1.second)

    send("monitoring", GetNodeList, asker)
    val nodes = asker.expectMsgType[NodeList].nodes
    assertEquals(1, nodes.size)
    assertTrue(nodes.head contains Cluster(system).selfAddress.toString)
  }

  @Test def runtimeServiceCoordinatesRegisteredRuntimes(): Unit = {
    val first = probe()
    val second = probe()
    val asker = probe()
    for (runtime <- List(first, second)) {
      // A runtime registers with a ("register-activator", ref) tuple and is answered with
      // "registered".
      send("runtime", ("register-activator", runtime.ref), runtime)
      runtime.expectMsg(10.seconds, "registered")
    }
    // Runtimes are named by their actor path strings.
    val name = first.ref.path.toString
    send("runtime", GetRuntimeList, asker)
    assertEquals(Set(name, second.ref.path.toString), asker.expectMsgType[RuntimeList].runtimes.toSet)

    send("runtime", Load("bundle"), asker)
    first.expectMsg(Load("bundle"))
    second.expectMsg(Load("bundle"))

    // The request goes to the runtime named in it, and that runtime's reply reaches the asker.
    send("runtime", GetBundleList(name), asker)
    first.expectMsg(GetBundleList(name))
    first.reply(List("bundle"))
    asker.expectMsg(List("bundle"))

    send("runtime", GetAgentCount, asker)
    first.expectMsg(GetAgentCount)
    first.reply(2)
    second.expectMsg(GetAgentCount)
    second.reply(1)
    // Counts are summed: 2 + 1 = 3.
    asker.expectMsg(3)

    send("runtime", "one", asker)
    send("runtime", "two", asker)
    // Each plain message goes to one runtime, and these two go to different ones. receiveOne gives
    // null on timeout, which breaks the set.
    assertEquals(Set("one", "two"), Set(first.receiveOne(3.seconds), second.receiveOne(3.seconds)))
    second.expectNoMsg(500.millis)

    system.stop(second.ref)
    asker.awaitAssert {
      send("runtime", GetRuntimeList, asker)
      // The stopped runtime leaves the list asynchronously, so the check is retried.
      assertEquals(List(name), asker.expectMsgType[RuntimeList].runtimes)
    }
  }
}
