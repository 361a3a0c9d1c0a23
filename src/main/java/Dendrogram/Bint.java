/*
 * Keeps a list of ints in a file as consecutive 4-byte big-endian values, with element i at byte
 * i*4, and n as the count that index checks and appends rely on. Reads and writes seek rf, while
 * print, mean, ascending and saveString stream the file from its start. reverse replaces the file
 * with a reversed copy under a new name and reopens it, so getName changes after the call.
 * ascending uses mean and may call reverse, and append drains another list into this one and
 * deletes its file. Errors are printed, not thrown.
 */
package Dendrogram;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Bint{

	private String obj;
	private int n=0;
	private RandomAccessFile rf;

	public Bint(String obj){
		this.obj=obj;
		try{
			rf=new RandomAccessFile(obj,"rw");
		}catch(FileNotFoundException es){
			es.printStackTrace();
		}
	}
	
	/**
	 * Writes the array with DataOutputStream in the layout rf reads, then reopens for random
	 * access; n ends at a.length.
	 */
	public Bint(String obj, int[] a){
		this.obj=obj;

		try{
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(obj));

			for(int i=0;i<a.length;i++){
				dos.writeInt(a[i]);
				n++;
			}
			
			dos.close();
			
			rf=new RandomAccessFile(obj,"rw");

		}catch(Exception e){
			e.printStackTrace();
		}
		
	};
	
	public Bint(String obj, int n){
		this.obj=obj;

		try{
			this.n=n;
			rf=new RandomAccessFile(obj,"rw");

		}catch(Exception e){
			e.printStackTrace();
		}
		
	};

	public void reverse(){
		try{
			// Builds the reversed copy in a second file, reading this list from the last element
			// back. For {1,4,3,5,2,4} the copy holds {4,2,5,3,4,1}.
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(obj+"new"));

			for(int i=0;i<length();i++){
				dos.writeInt(get(length()-i-1));
			}
			
			dos.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Closes and deletes the old file, then points obj at the copy and reopens, so the name
		// gains "new" on each call: "hoge" becomes "hogenew". n stays the same.
		close();
		File file=new File(obj);
		file.delete();
		obj=obj+"new";

		open();

	}
	
	public int isInclude(int a){
		// Linear search returning the first index holding a, or -1 when none does.
		int ii=-1;
		for(int i=0;i<length();i++){
			if(get(i)==a){
				ii=i;
				break;
			}
		}
		return ii;
	}
	
	public void append(Bint b){
		// Copies b's elements onto the end of this list in order, then deletes b's file, so b
		// cannot be read afterwards.
		for(int i=0;i<b.length();i++){
			add(b.get(i)); 
		}
		b.delete();
	}
	
	public void count(){
		int i=0;;
		
		try{
			rf.seek(0);
		}catch(IOException e){
			e.printStackTrace();
		}

		// Reads ints until end of file or any error and adds one to n for each, so n grows by the
		// file size divided by 4 on top of its current value.
		while(true){
			try{
				rf.readInt();
			}catch(EOFException es){
				break;
			}catch(Exception e){
				break;
			}
			i++;
			n++;
		}

	}
	
	public String getName(){
		return obj;
	}
	
	public void add(int a){
		try{
			// Writes at byte n*4; for n=5 that is offset 20. n is raised before the write.
			rf.seek(n*4);
			n++;
			rf.writeInt(a);
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	
	public void delete(){
		close();
		File file=new File(obj);
		file.delete();
	}

	
	public void open(){
		try{
			rf=new RandomAccessFile(obj,"rw");
		}catch(java.io.FileNotFoundException es){
			es.printStackTrace();
		}
	}

	public void close(){
		try{
			rf.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}


	public void set(int i,int a){
		// Indexes above n return without writing.
		if(i>n) return;
		
		try{
			rf.seek(i*4);
			rf.writeInt(a);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void set(int i,int a[]){
		if(i>n) return;

		try{
			rf.seek(i*4);
			for(int j=i;j<i+a.length;j++){
				rf.writeInt(a[j-i]);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public int length(){return n; }

	public void swap(int i,int j){
		if(i>n || j>n) return;

		try{
			// Both values are read before either is written.
			rf.seek(i*4);
			int D1=rf.readInt();
			rf.seek(j*4);
			int D2=rf.readInt();
			rf.seek(i*4);
			rf.writeInt(D2);
			rf.seek(j*4);
			rf.writeInt(D1);

		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public int get(int i){
		int a=0;
		// Indexes above n give 0 without reading.
		if(i>n) return a;

		try{
			rf.seek(i*4);//RAFがseekで移動するのはバイト
			a=rf.readInt();
		} catch(Exception e){
			e.printStackTrace();
		}

		return a;
	}
	
	public int getEnd(){
		int a=0;

		try{
			// Reads the last element, at byte (n-1)*4.
			rf.seek((n-1)*4);//RAFがseekで移動するのはバイト
			a=rf.readInt();
		} catch(Exception e){
			e.printStackTrace();
		}

		return a;
	}
	
	
	public int[] get(int start,int end){
		// Returns the elements from start up to end, exclusive; the array stays all zeros when
		// start is above n.
		int a[]=new int[end-start];
		if(start>n) return a;

		try{
			rf.seek(start*4);//RAFがseekで移動するのはバイト
			for(int i=start;i<end;i++){
				a[i-start]=rf.readInt();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return a;

	}
	
	public int[] get(){
		// Reads all n elements in one pass from byte 0.
		int a[]=new int[length()];

		try{
			rf.seek(0);//RAFがseekで移動するのはバイト
			for(int i=0;i<length();i++){
				a[i]=rf.readInt();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return a;

	}

	public void print(){
		try{
			DataInputStream dis = new DataInputStream(new FileInputStream(obj));

			for(int i=0;i<n;i++){
				System.out.print(dis.readInt()+" ");
			}
			dis.close();
			System.out.println();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public double mean(){
		double mean=0.0;
		try{
			DataInputStream dis = new DataInputStream(new FileInputStream(obj));
			for(int i=0;i<n;i++){
				mean+=dis.readInt();
			}
			dis.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Divides the sum by n, so an empty list gives NaN.
		return mean/n;
	}

	/**
	 * Reverses the list when the covariance of values against index is not positive. For
	 * {1,4,3,5,2,4}, mean is 19/6 and mx is 3, and the terms add to 5.5, so no reverse happens. A
	 * constant list gives 0 and is reversed.
	 */
	public void ascending(){
		double cov=0.0;
		double mean=mean();
		double mx=n/2.0;
		try{
			DataInputStream dis = new DataInputStream(new FileInputStream(obj));
			for(int i=0;i<n;i++){
				cov+=(dis.readInt()-mean)*(i-mx);
			}
			dis.close();
		}catch(Exception e){
			e.printStackTrace();
		}

		if(cov<=0){
			this.reverse();
		}

	}

	public void saveString(){
		try{
			DataInputStream dis = new DataInputStream(new FileInputStream(obj));

			FileWriter fw=new FileWriter(new File(obj+".txt"));
	        BufferedWriter bw=new BufferedWriter(fw);

			for(int i=0;i<n;i++){
				bw.write(Integer.toString(dis.readInt())+" ");
			}
			dis.close();
			bw.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the sample array to two files, then prints the first before and after reversing it.
	 */
	public static void main(String[] args){
		int[] a={1,4,3,5,2,4};
		Bint a1=new Bint("hoge",a);
		new Bint("fuga",a);
		
		a1.print();
		a1.reverse();
		a1.print();
	}


}
