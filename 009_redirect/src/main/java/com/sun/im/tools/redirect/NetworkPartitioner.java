/*
 * Splits a set of users, keyed by JID in a Hash, into two disjoint sides so that few roster links
 * cross between them. A user's out-degree counts the roster contacts on the other side, and its
 * in-degree counts the rest. Summing out-degrees over one side gives that side's cross links, and
 * the larger of the two sums is the cost. simulatedAnnealer moves a random subset out of the input
 * and improves it by random swaps that update degrees incrementally; hybridPartitioner builds half
 * its target that way and fills the rest greedily. Users moved out are removed from the input
 * Hash, which is changed in place.
 */
package com.sun.im.tools.redirect;

import com.meltatra.im.server.Log;
import com.sun.im.service.util.PriorityQueue;
import com.sun.im.tools.redirect.RedirectTableGenerator.Hash;
import com.sun.im.tools.redirect.RedirectTableGenerator.NetworkUserOutDegreeComparator;

import java.io.IOException;
import java.util.Random;

import jdbm.JDBMEnumeration;

/**
 * This class is used to partition a big social graph into two mutually exclusive graph
 */
public class NetworkPartitioner {
    /*** first partition using simulated annealing followed by greedy rearranging
     */
    public static Hash hybridPartitioner(Hash users,int partionSize) throws IOException {
        // Half the requested size, rounded down, is left for greedy filling and the remainder
        // comes from annealing; e.g. partionSize 94 gives queueSize 47 and partSize 47.
        int queueSize = (partionSize * 50) / 100;
        int partSize = partionSize - queueSize;
        Hash newPartition = simulatedAnnealer(users, partSize);
        // Greedy moves go in blocks of a fifth of queueSize; with queueSize 47, blockSize is 9, so
        // the first pass moves 47 % 9 = 2 users and the five later passes move 9 each.
        int blockSize = (queueSize * 20) / 100;
        int temp;
        int cost = 0;
        while(queueSize > 0) {
            int limit = (queueSize % blockSize);
            limit = limit == 0? blockSize
                              : limit;
            // The queue is rebuilt from every remaining user on each pass, because degrees change
            // after each block and the comparator's order may depend on them.
            PriorityQueue queue = new PriorityQueue(new NetworkUserOutDegreeComparator());
            JDBMEnumeration e = users.values();
            while(e.hasMoreElements()) {
                queue.offer(e.nextElement());
            }

            // Takes the first limit users the queue yields and moves them to the new side,
            // removing them from the input so the sides stay disjoint.
            for(int i = 0;i<limit;i++) {
                NetworkUser user = (NetworkUser)queue.poll();
                newPartition.put(user.getJID(),user);
                users.remove(user.getJID());
            }
            // Both directions are recomputed, since a moved user turns links on each side into or
            // out of cross links.
            setOutDegree(newPartition,users);
            setOutDegree(users,newPartition);
            queueSize -= limit;
        }
        temp = countOutLinks(newPartition);
        cost = countOutLinks(users);
        cost = temp > cost? temp
                          : cost;
        return newPartition;
    }

    /*** uses simulated anealing to first partition */
    public static Hash simulatedAnnealer(Hash users, int partionSize) throws IOException {
        Hash newPartition = RedirectTableGenerator.createNetworksHash();
        int totalUsers = users.size();
        // Keys are copied to an array so that users can be picked by random index.
        Object[] keys = new Object[totalUsers];
        JDBMEnumeration e = users.keys();
        int i = 0;
        while(e.hasMoreElements()) {
            keys[i++] = e.nextElement();
        }
        i = 0;
        Random rand = new Random();
        
        // Picks with replacement; i only counts users not yet chosen, so the loop ends after
        // partionSize distinct users, and a repeat pick just puts the same user again.
        while(i < partionSize) {
            int pick = rand.nextInt(totalUsers);
            NetworkUser user  = (NetworkUser) users.get(keys[pick]);
            if(newPartition.get(keys[pick]) == null)
                i++;
            newPartition.put(user.getJID(),user);
        }
        // The chosen users are removed from the input only afterwards, so both Hashes are disjoint
        // before annealing.
        e = newPartition.keys();
        while(e.hasMoreElements()) {
           users.remove(e.nextElement());
        }
        return doSimulatedAnnealing(users,newPartition);
        
    }
    private static Hash doSimulatedAnnealing(Hash users, Hash newPartition) throws IOException {
        // calculateCost also sets every user's out-degree, which the gain formula below reads; a
        // cost of 1 is taken as already minimal.
        int cost = calculateCost(newPartition,users);
        Log.debug("Cost before simulated annelaing "+cost);
        if(cost == 1)
            return newPartition;
        // Key arrays let each side be sampled by index; after each accepted move, swapping entries
        // keeps them in step with the Hashes.
        String[] users1 = new String[users.size()];
        Random users1Rand = new Random();
        int i = 0;
        JDBMEnumeration itr = users.keys();
        while(itr.hasMoreElements()) {
            users1[i++]= (String)itr.nextElement();
        }
        String[] users2 = new String[newPartition.size()];
        Random users2Rand = new Random();
        i=0;
        itr = newPartition.keys();
        while(itr.hasMoreElements())
            users2[i++]= (String)itr.nextElement();
        
        Random metropRand = new Random();
        
        NetworkUser t1,t2 = null;
        int gain1,gain2,totalGain=0;
        int negative=0,positive=0,moved=0;
        // Ten cooling steps start at 0.5 and multiply by 0.9 each time, so the last step runs at
        // about 0.5 × 0.9^9 ≈ 0.19; each step draws as many pairs as there are users.
        float temperature = 0.5F;
        float TFACTOR = 0.9F;
        int noOfTempSteps = 10;
        int samples = users1.length + users2.length;
        
        for(i=0;i<noOfTempSteps;i++) {
            for(int j=0;j<samples;j++) {
                int rand1 = users1Rand.nextInt(users1.length);
                int rand2 = users2Rand.nextInt(users2.length);
                t1 = (NetworkUser)users.get(users1[rand1]);
                t2 = (NetworkUser)newPartition.get(users2[rand2]);
                //calculate gain in cost
                gain1 = t1.getInDegree() - t1.getOutDegree();
                gain2 = t2.getInDegree() - t2.getOutDegree();
                totalGain = gain1 + gain2;
                if(totalGain >= 0)
                    negative++;
                else
                    positive++;
                // Swaps that lower the cost are always taken; others are taken only with the
                // metrop probability, which falls as the temperature cools.
                if(metrop(totalGain,metropRand,temperature)) {
                    //swap t1 and t2
                    moved++;
                    // t1 moves first, so t2's out-degree is already adjusted for t1's arrival when
                    // t2's own move runs.
                    moveToNetwork(t1,users,newPartition); // move t1 to network 2
                    moveToNetwork(t2,newPartition,users); // move t2 to network 1
                    //swap in the parititons
                    String tempUsr = users1[rand1];
                    users1[rand1] = users2[rand2];
                    users2[rand2] = tempUsr;
                    //update the cost
                    cost += totalGain;
                    if(cost == 1)// minimum cost reached, no need to continue
                        return newPartition;
                }
            }
            cost = calculateCost(newPartition,users);
            if(cost == 1)// minimum cost reached, no need to continue
                return newPartition;
            temperature = temperature * TFACTOR;
            users1Rand = new Random();
            users2Rand = new Random();
        }
        Log.debug("Cost  after simulated annelaing "+cost);
        Log.debug("samples rejected "+negative);
        Log.debug("samples accepted "+positive);
        Log.debug("No of moves "+moved);
        return newPartition;
    }
    /*** countes total number of outlinks across all nodes in the graph
     */
    public static int countOutLinks(Hash ht) throws IOException {
        // Sums out-degrees, giving the number of links from this side to the other; the result is
        // meaningful only after setOutDegree has run against the opposite side.
        JDBMEnumeration e = ht.keys();
        int links = 0;
        while(e.hasMoreElements()) {
           NetworkUser user = (NetworkUser) ht.get(e.nextElement());
           links += user.getOutDegree();
        }
        return links;
    }
    /*** sets the out degree for each node in the graph
     */
    public static void setOutDegree(Hash from, Hash to) throws IOException {
        // For each user in from, counts how many roster JIDs are keys in to and stores that count
        // as its out-degree; a null roster gives 0, and the counter is reset after each user.
        JDBMEnumeration e = from.keys();
        int outDegree = 0;
        while(e.hasMoreElements()) {
            NetworkUser user =(NetworkUser) from.get(e.nextElement());
            String[] roster = user.getRoster();
            if(roster != null) {
                for(int i=0;i<roster.length;i++) {
                    if(to.get(roster[i]) != null)
                        outDegree+=1;
                }
            }
            user.setOutDegree(outDegree);
            from.put(user.getJID(),user);
            outDegree = 0;
        }
    }
    private static boolean metrop(int gain, Random rand, float temp) {
        // Metropolis rule: accept if gain is negative, else with probability e^(-gain/temp) using
        // float division; e.g. gain 1 at temp 0.5 accepts about 13.5% of the time.
        return gain < 0 || rand.nextFloat() < Math.exp(-gain/temp);
    }
    /*** move the user to the new network
     */
    private static void moveToNetwork(NetworkUser user, Hash from, Hash to) throws IOException {
        // Contacts still on the old side gain a cross link to the moving user, contacts already on
        // the new side lose one, and JIDs in neither Hash are ignored.
        String[] roster = user.getRoster();
        if(roster != null) {
            for(int i=0;i<roster.length;i++) {
                NetworkUser temp = (NetworkUser) from.get(roster[i]);
                if(temp != null) {
                    temp.setOutDegree(temp.getOutDegree() +1);
                    from.put(temp.getJID(),temp);
                }
                else {
                    temp = (NetworkUser) to.get(roster[i]);
                    if(temp != null) {
                        temp.setOutDegree(temp.getOutDegree() -1);
                        to.put(temp.getJID(),temp);
                    }
                }
            }
        }
        // The user's former in-side links become its cross links, so its new out-degree is its old
        // in-degree; getInDegree is read before the out-degree is overwritten, since it depends on
        // it.
        user.setOutDegree(user.getInDegree());
        from.remove(user.getJID());
        to.put(user.getJID(),user);
    }
    /**
     * Recomputes both sides' out-degrees and returns the larger cross-link total; e.g. 7 from
     * newPartition and 4 from users gives 7.
     */
    static int calculateCost(Hash newPartition,Hash users) throws IOException {
        setOutDegree(newPartition,users);
        setOutDegree(users,newPartition);
        int temp = countOutLinks(newPartition);
        int cost = countOutLinks(users);
        cost = temp > cost? temp
                          : cost;
        return cost;
    }
}
