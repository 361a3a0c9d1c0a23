/*
 * Keeps a list of doubles in a file as consecutive 8-byte big-endian values, so element i sits at
 * byte i*8 and is reached by seeking rf. The field n is the element count that every index check
 * and append relies on: it starts at 0 or at the count passed in, grows with add, and can be
 * rebuilt from the file with count. I/O errors are printed rather than thrown, so callers get 0 or
 * an unchanged file. print and saveString read through their own streams, and delete and open pair
 * with close to release or reacquire the file.
 */
package Dendrogram;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Bdouble{

	private String obj;
	private int n=0;	
	RandomAccessFile rf;

	/**
	 * Opens or creates the file with n left at 0, so a caller reading an existing file must call
	 * count() before using indexes.
	 */
	public Bdouble(String obj){
		this.obj=obj;
		try{
			rf=new RandomAccessFile(obj,"rw");
		}catch(java.io.FileNotFoundException es){
			es.printStackTrace();
		}
	}
	
	/**
	 * Writes the values with DataOutputStream, which uses the same 8-byte big-endian layout that
	 * RandomAccessFile reads, then reopens the file for random access; n ends at a.length.
	 */
	public Bdouble(String obj, double[] a){
		this.obj=obj;

		try{
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(obj));

			for(int i=0;i<a.length;i++){
				dos.writeDouble(a[i]);
				n++;
			}
			
			dos.close();
			
			rf=new RandomAccessFile(obj,"rw");

		}catch(Exception e){
			e.printStackTrace();
		}
		
	};
	
	/**
	 * Takes the caller's count as n without checking the file's size.
	 */
	public Bdouble(String obj, int n){
		this.obj=obj;

		try{
			this.n=n;
			rf=new RandomAccessFile(obj,"rw");

		}catch(Exception e){
			e.printStackTrace();
		}
		
	};
	
	/**
	 * Writes at byte n*8, just past the last element; for n=3 that is offset 24. n is raised
	 * before the write.
	 */
	public void add(double a){
		try{
			rf.seek(n*8);
			n++;
			rf.writeDouble(a);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	public void set(int i,double a){
		// Indexes above n return without writing.
		if(i>n) return;
		
		try{
			rf.seek(i*8);
			rf.writeDouble(a);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void set(int i,double a[]){
		if(i>n) return;

		try{
			rf.seek(i*8);
			for(int j=i;j<i+a.length;j++){
				rf.writeDouble(a[j-i]);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public int length(){return n; }

	public void swap(int i,int j){
		if(i>n || j>n) return;

		try{
			// Both values are read before either is written, so neither is overwritten before it
			// is saved.
			rf.seek(i*8);
			double D1=rf.readDouble();
			rf.seek(j*8);
			double D2=rf.readDouble();
			rf.seek(i*8);
			rf.writeDouble(D2);
			rf.seek(j*8);
			rf.writeDouble(D1);

		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public double get(int i){
		double a=0;
		// Indexes above n give 0 without reading.
		if(i>n) return a;

		try{
			rf.seek(i*8);//RAFがseekで移動するのはバイト
			a=rf.readDouble();
		} catch(Exception e){
			// On failure prints the index, the length and all the contents before the stack trace.
			System.out.println("i="+i+" "+n);
			print();
			e.printStackTrace();
		}

		return a;
	}
	
	public double[] get(int start,int end){
		// Returns the elements from start up to end, exclusive; the array stays all zeros when
		// start is above n.
		double a[]=new double[end-start];
		if(start>n) return a;

		try{
			rf.seek(start*8);//RAFがseekで移動するのはバイト
			for(int i=start;i<end;i++){
				a[i-start]=rf.readDouble();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return a;

	}

	public void count(){
		int i=0;;
		
		try{
			rf.seek(0);
		}catch(IOException e){
			e.printStackTrace();
		}

		// Reads doubles until end of file or any error and adds one to n for each, so n grows by
		// the file size divided by 8 on top of its current value.
		while(true){
			try{
				rf.readDouble();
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

	public void print(){
		try{
			// Uses a separate stream from the file start, so rf's position is left as it was.
			DataInputStream dis = new DataInputStream(new FileInputStream(obj));

			for(int i=0;i<n;i++){
				System.out.print(dis.readDouble()+" ");
			}
			dis.close();
			System.out.println();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void saveString(){
		try{
			DataInputStream dis = new DataInputStream(new FileInputStream(obj));

			// Writes the values space-separated to the file's name with .txt appended.
			FileWriter fw=new FileWriter(new File(obj+".txt"));
	        BufferedWriter bw=new BufferedWriter(fw);

			for(int i=0;i<n;i++){
				bw.write(Double.toString(dis.readDouble())+" ");
			}
			dis.close();
			bw.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void delete(){
		// Closes rf first so the file is released before it is removed.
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

}
