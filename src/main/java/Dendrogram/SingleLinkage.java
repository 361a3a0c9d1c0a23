/*
 * Builds a single-linkage tree over dist: each round scans all pairs i < j for the smallest
 * getDist and passes it to setInf. It then finds the newest nodes containing p and q and joins
 * them at that distance unless both lie in one node.
 */
package Dendrogram;

public class SingleLinkage extends Linkage{
    SingleLinkage(Manhattan dist){
        int dsize = dist.length();
        int p = 0;
        int q = 0;
        nodes = new Node[dsize-1];
        int count = 0;
        // count rises only on a real join, so the loop ends after dsize - 1 joins and topNode is
        // the last.
        while(count < nodes.length){
            double max = Double.POSITIVE_INFINITY;
            for(int i = 0; i < dsize-1; i++){
                for(int j = i+1; j < dsize; j++){
                    double d = dist.getDist(i, j);
                    if(d < max){
                        max = d;
                        p = i;
                        q = j;
                    }
                }
            }
            dist.setInf(p, q);
            Node n1 = new Node(p);
            Node n2 = new Node(q);
            int h = -1;
            int h2 = -1;
            for(int i = count-1; i >= 0;--i){
                if(isIncludes(nodes[i], p)){
                    n1 = nodes[i];
                    h = i;
                    break;
                }
            }
            for(int i = count-1; i >= 0;--i){
                if(isIncludes(nodes[i], q)){
                    n2 = nodes[i];
                    h2 = i;
                    break;
                }
            }
            if(h==h2&&(h >= 0||h2 >= 0))
                continue;
            Node n = new Node(n1, n2, max);
            nodes[count] = n;
            count++;
        }
        topNode = nodes[nodes.length-1];
    }
    
}
