package pnuts.lang; // SKELETON
public class Pnuts { public static Object load(String n, Context c) throws java.io.FileNotFoundException {return null;} public static Object eval(String e, Context c){return null;} }
