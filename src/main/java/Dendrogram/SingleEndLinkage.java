/*
 * Builds a forest of chain-shaped trees from leaf pairs read in sequence, then derives a
 * left-to-right leaf layout for drawing them. The DistanceMatrix constructor reads pair ids from
 * dist/row and dist/col alongside the distances. It skips any pair touching a leaf that already
 * has two links, or joining two leaves of one tree, and records each accepted join in lclus,
 * rclus, lNode, rNode and merge. It then walks each tree with dig to get a leaf sequence, adds
 * unjoined leaves, sorts the trees by mean leaf id through QuickSort and assigns positions to
 * leaves (posi) and merges (mposi).
 */
package Dendrogram;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class SingleEndLinkage{
    boolean debug = false;
    /**
     * lNode and rNode hold, per merge, the leaf ids of the pair that caused it; dig uses them to
     * orient the child sequences.
     */
    private Bint lNode;
    private Bint rNode;
    private Bint nodeNumber;
    private Bint order;
    private Bint except;
    /**
     * One leaf sequence per tree, kept in the same order as trees.
     */
    private Bint[] orders;
    private Bdouble merge;
    /**
     * posi[k - 1] is the layout position of leaf k, mposi[m] that of merge m, and oposi holds 0,
     * 1, 2, ... in layout order.
     */
    private Bdouble posi;
    private Bdouble mposi;
    private Bdouble oposi;
    /**
     * Root merge index of each tree, or minus the leaf id for a leaf joined to nothing.
     */
    private Bint trees;
    private Bint numberOfLeaves;
    /**
     * Upper bound on the number of accepted joins.
     */
    private int ul = 20000000;
    /**
     * Child codes per merge: a negative value -k is leaf k, and zero or more is the index of an
     * earlier merge; rclus does the same for the right side.
     */
    int[] lclus;
    int[] rclus;
    
    /**
     * Reopens the dist files at the paths the DistanceMatrix constructor fills and calls count on
     * each; lclus, rclus and orders are not set here.
     */
    public SingleEndLinkage(){
        lNode     = new Bint("dist/lNode");
        rNode     = new Bint("dist/rNode");
        merge     = new Bdouble("dist/merge");
        mposi     = new Bdouble("dist/mposi");
        lNode.count();
        rNode.count();
        merge.count();
        mposi.count();
        
        nodeNumber = new Bint("dist/nodeNumber");
        numberOfLeaves = new Bint("dist/numberOfLeaves");
        nodeNumber.count();
        numberOfLeaves.count();
        order      = new Bint("dist/order");
        posi       = new Bdouble("dist/posi");
        oposi = new Bdouble("dist/oposi");
        order.count();
        posi.count();
        oposi.count();
        trees = new Bint("dist/trees");
        trees.count();
    }
    
    public SingleEndLinkage(DistanceMatrix bc){
        if(debug) System.out.println("Start SEL");
        // size is the number of joins allowed; leaf ids run from 1 to size + 1.
        int size = bc.getLength();
        lNode     = new Bint("dist/lNode");
        rNode     = new Bint("dist/rNode");
        lclus = new int[0];
        rclus = new int[0];
        order      = new Bint("dist/order");
        merge     = new Bdouble("dist/merge");
        posi       = new Bdouble("dist/posi");
        mposi     = new Bdouble("dist/mposi");
        oposi = new Bdouble("dist/oposi");
        nodeNumber = new Bint("dist/nodeNumber");
        orders = new Bint[0];
        trees = new Bint("dist/trees");
        // Leaves barred from further pairs: each leaf joining a second time, and later the two
        // ends of every finished sequence.
        int[] positions = new int[0];
        numberOfLeaves = new Bint("dist/numberOfLeaves");
        double maxValue = 0;
        try{
            DataInputStream in = new DataInputStream(new FileInputStream("dist/row"));
            DataInputStream in2 = new DataInputStream(new FileInputStream("dist/col"));
            double prev = -1;
            int idxSize = 0;
            int point = 0;
            while(idxSize < size && point < bc.length() & idxSize < ul){
                double maxDist = Double.POSITIVE_INFINITY;
                int maxa = -1;
                int maxb = -1;
                try{
                    // Advances to the next pair whose leaves are both open and whose distance is
                    // not negative, moving point past it so the next round starts after it.
                    for(; point < bc.length(); point++){
                        maxa = in.readInt();
                        maxb = in2.readInt();
                        if(isIncludes(maxa,positions) > -1||
                                isIncludes(maxb,positions) > -1){
                            maxDist = -1;
                        }else
                            maxDist = bc.get(point);
                        if(maxDist >= 0){
                            point++;
                            maxValue =Math.max(maxValue, maxDist);
                            break;
                        }
                    }
                }catch(Exception e){e.printStackTrace();}
                // No usable pair remains, so no further join is possible.
                if(maxDist < 0)break;
                int a = -maxa;
                int b = -maxb;
                int posA = -1;
                int posB = -1;
                // Scanning merges newest first finds the newest one whose subtree holds leaf a,
                // which is the current root of a's tree; posA stays -1 for a leaf not yet joined.
                for(int i = idxSize-1; i >= 0;--i){
                    if(isIncludes(i,a) >= 0){
                        a = i;
                        posA = i;
                        break;
                    }
                }
                for(int i = idxSize-1; i >= 0;--i){
                    if(isIncludes(i,b) >= 0){
                        b = i;
                        posB = i;
                        break;
                    }
                }
                
                // Joins leaves from different trees or two fresh leaves; a pair inside one tree is
                // dropped, though point has already moved past it.
                if(posA!=posB||(posA < 0 && posB < 0)){
                    // A leaf already in a tree now gets its second link, so it is barred from
                    // later pairs.
                    if(posA >= 0){
                        positions = append(positions,maxa);
                    }
                    if(posB >= 0){
                        positions = append(positions,maxb);
                    }
                    try{
                        lNode.add(maxa);
                        rNode.add(maxb);
                        // a and b now hold either the child's merge index or the negative leaf
                        // code.
                        lclus = append(lclus,a);
                        rclus = append(rclus,b);
                        merge.add(maxDist);
                    }catch(Exception e){e.printStackTrace();}
                    prev = maxDist;
                    idxSize++;

                }
            }
            System.out.println("mt="+point);
            for(int i = 0; i < size+1;++i)
                posi.add(-100);
            // maxMerge receives the largest distance among open pairs, including any later dropped
            // as same-tree.
            Bdouble b3 = new Bdouble("dist/maxMerge");
            b3.add(maxValue);
            b3.close();
            
            // Walking from the newest merge, the first one dig has not visited is a root, since
            // its newer parent would already have visited it; the loop stops once every merge is
            // visited.
            for(int i = idxSize-1; i >= 0 && nodeNumber.length() < idxSize;--i){
                if(nodeNumber.isInclude(i) < 0){
                    orders = append(orders,dig(i));
                    trees.add(i);
                    int fi = orders[orders.length-1].get(0);
                    int en = orders[orders.length-1].getEnd();
                    positions = append(append(positions,fi),en);
                    
                }
            }
            
            
            int tmp = 0;
            // Leaves absent from positions were never joined; sizing a as size + 1 minus
            // positions.length counts them when positions lists each joined leaf once.
            int[] a = new int[size+1-positions.length];
            for(int i = 0; i < size+1; i++){
                if(isIncludes(i+1,positions) < 0){
                    a[tmp] = i+1;
                    tmp++;
                }
            }
            for(int i = 0; i < a.length; i++){
                int num = a[i];
                System.out.println("add="+num);
                Bint x = new Bint("dist/orderLeftR" + num);
                x.add(num);
                orders = append(orders, x);
                trees.add(-num);
            }
            // Trees are ranked by the mean leaf id of their sequence, with orders and trees
            // reordered together.
            Bdouble mean = new Bdouble("dist/treeMeans");
            for(int i = 0; i < trees.length(); i++){
                mean.add(orders[i].mean());
            }
            QuickSort.quickSort(mean,orders,trees, 0, mean.length()-1);
            int j = 0;
            FileWriter fo = null;
            try {
                fo = new FileWriter(new File("dist/orderNames"));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            BufferedWriter bw = new BufferedWriter(fo);
            
            // j counts leaves already placed, so the k-th leaf of a tree lands at j + k. Example:
            // sequences [3, 1] then [2] give posi[2] = 0, posi[0] = 1, posi[1] = 2 and order 2, 0,
            // 1.
            for(int i = 0; i < orders.length;++i){
                orders[i].ascending();
                orders[i].print();
                try {
                    bw.write(orders[i].getName()+"\n");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                for(int k = 0; k < orders[i].length(); ++k){
                    posi.set(orders[i].get(k) - 1, k + j);
                    order.add(orders[i].get(k) - 1);
                    oposi.add(k + j);
                }
                numberOfLeaves.add(orders[i].length());
                j += orders[i].length();
            }
            try {
                bw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            posi.print();
            oposi.print();
            // Each merge sits midway between its children; a child merge has a smaller index, so
            // its mposi entry was added earlier in this loop. Example: merge 0 of leaves at 0 and
            // 1 gets 0.5; merge 1 of merge 0 and a leaf at 2 gets 1.25.
            for(int i = 0; i < merge.length();++i){
                double x = 0;
                int l = lclus[i];
                int r = rclus[i];
                if(l < 0)
                    x = x + posi.get(-l-1)/2;
                else
                    x = x + mposi.get(l)/2;
                if(r < 0)
                    x = x + posi.get(-r-1)/2;
                else
                    x = x + mposi.get(r)/2;
                
                mposi.add(x);
            }
            System.out.println("posi=" + order.length());
        }catch(FileNotFoundException e){e.printStackTrace();}
        if(debug) System.out.print("SEL ends");
    }
    
    public int getNumberOfTrees(){
        return orders.length;
    }
    
    public Bint getTrees(){
        return trees;
    }
    
    /**
     * Removes lNode, rNode, merge and the orderLeft and orderRight files dig creates per merge;
     * orderRight i is removed only when orderLeft i exists.
     */
    public void delete(){
        lNode.delete();
        rNode.delete();
        merge.delete();
        for(int i = 0; i < merge.length(); ++i){
            File f = new File("dist/orderLeft" + i);
            if(f.exists()){
                f.delete();
                f = new File("dist/orderRight" + i);
                f.delete();
            }
        }
    }
    
    public int getLength(){
        return merge.length();
    }
    
    public int getLeft(int in){
        return lclus[in];
    }
    
    public int getRight(int in){
        return rclus[in];
    }
    
    public double getHeight(int in){
        return merge.get(in);
    }
    
    /**
     * A leaf child counts as height 0, a merge child as its own merge height.
     */
    public double getLeftHeight(int in){
        if(lclus[in] < 0)
            return 0;
        else
            return merge.get(lclus[in]);
    }
    
    public double getRightHeight(int in){
        if(rclus[in] < 0)
            return 0;
        else
            return merge.get(rclus[in]);
    }
    
    public double getLeftPosi(int in){
        if(lclus[in] < 0)
            return posi.get(-lclus[in] - 1);
        else
            return mposi.get(lclus[in]);
    }
    /**
     * Since oposi holds 0, 1, 2, ..., a leaf child k yields k - 1 here, while getLeftPosi yields
     * its layout position.
     */
    public double getLeftOriginalPosi(int in){
        if(lclus[in] < 0){
            return oposi.get(-lclus[in] - 1);
        }
        else
            return mposi.get(lclus[in]);
    }
    public double getRightOriginalPosi(int in){
        if(rclus[in] < 0){
            return oposi.get(-rclus[in] - 1);
        }
        else
            return mposi.get(rclus[in]);
    }
    
    
    /**
     * Takes a negative leaf code: -3 reads posi[2], leaf 3's position.
     */
    public double getPosi(int in){
        return posi.get(-in - 1);
    }
    
    public double getRightPosi(int in){
        if(rclus[in] < 0)
            return posi.get(-rclus[in] - 1);
        else
            return mposi.get(rclus[in]);
    }
    
    public int isIncludes(int id, int[] incs){
        for(int i = 0; i < incs.length; ++i){
            if(incs[i] == id){
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Searches merge id's subtree for a direct child equal to digid and returns the index of the
     * merge holding it, or -1. Recursion goes as deep as the subtree; an out-of-range id is
     * printed and gives -1.
     */
    public int isIncludes(int id, int digid){
        int ret = -1;
        try{
            if(lclus[id] == digid){
                ret = id;
            }else{
                if(lclus[id] >= 0){
                    ret = isIncludes(lclus[id], digid);
                    if(ret >= 0){
                        return ret;
                    }
                }
                if(rclus[id] == digid){
                    ret = id;
                }else if(rclus[id] >= 0){
                    ret = isIncludes(rclus[id], digid);
                    if(ret < 0){
                        return ret;
                    }else{
                        return ret;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Returns the leaf sequence of merge id's subtree with the joined leaves side by side: the
     * left part is reversed if needed to end with lNode[id], the right part to start with
     * rNode[id]. Leaf parts become new orderLeft/orderRight files and each visited merge goes into
     * nodeNumber. Example: left [4, 2] with lNode 4 becomes [2, 4]; a right leaf 7 gives [2, 4,
     * 7].
     */
    private Bint dig(final int id){
        nodeNumber.add(id);
        Bint ret = null;
        Bint ret2 = null;
        try{
            int left = lclus[id];
            int right = rclus[id];
            int lNods = lNode.get(id);
            int rNods = rNode.get(id);
            if(left >= 0){
                ret2 = dig(left);
                int lnode = ret2.get(ret2.length()-1);
                if(lnode != lNods){
                    ret2.reverse();
                }
            }else{
                ret2 = new Bint("dist/orderLeft" + id);
                ret2.add(lNods);
            }
            if(right >= 0){
                ret = dig(right);
                int rnode = ret.get(0);
                if(rnode != rNods){
                    ret.reverse();
                }
            }else{
                ret = new Bint("dist/orderRight" + id);
                ret.add(rNods);
            }
            
            ret2.append(ret);
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret2;
    }
    
    /**
     * Builds the same sequence as dig in plain arrays, with no files or nodeNumber entries; any
     * exception yields an empty array.
     */
    private int[] dig2(final int id){
        int[] ret = new int[0];
        try{
            int left = lclus[id];
            int right = rclus[id];
            int lNods = lNode.get(id);
            int rNods = rNode.get(id);
            if(left >= 0){
                int[] ret2 = dig2(left);
                if(ret2[ret2.length-1] != lNods){
                    ret2 = reverse(ret2);
                }
                ret = ret2;
            }else{
                int[] ret2 = new int[1];
                ret2[0] = lNods;
                ret = ret2;
            }
            
            if(right >= 0){
                int[] ret2 = dig2(right);
                if(ret2[0] != rNods){
                    ret2 = reverse(ret2);
                }
                ret = append(ret, ret2);
            }else{
                int[] ret2 = new int[1];
                ret2[0] = rNods;
                ret = append(ret, ret2);
            }
            
            
        }catch(Exception e){
            e.printStackTrace();
            ret = new int[0];
        }
        return ret;
    }
    
    private int[] reverse(int[] ary){
        int c = ary.length;
        int[] ret = new int[c];
        
        for(int i = 0; i < c; ++i){
            ret[c - i - 1] = ary[i];
        }
        
        return ret;
    }
    
    /**
     * Append helpers return a new array and leave the input unchanged, so callers must reassign
     * the result.
     */
    private int[] append(int[] a, int b){
        int[] ret = new int[a.length + 1];
        for(int i = 0; i < a.length; ++i){
            ret[i] = a[i];
        }
        ret[a.length] = b;
        return ret;
    }
    
    private Bint[] append(Bint[] a, Bint b){
        Bint[] ret = new Bint[a.length + 1];
        for(int i = 0; i < a.length; ++i){
            ret[i] = a[i];
        }
        ret[a.length] = b;
        return ret;
    }
    
    private int[] append(int[] a, int[] b){
        int[] ret = new int[a.length + b.length];
        for(int i = 0; i < a.length; ++i){
            ret[i] = a[i];
        }
        for(int i = 0; i < b.length; ++i){
            ret[i+a.length] = b[i];
        }
        return ret;
    }
    
    /**
     * Zero-based leaf indices in layout order.
     */
    public Bint getOrder(){
        return order;
    }
}
