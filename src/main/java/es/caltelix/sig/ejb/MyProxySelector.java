package es.caltelix.sig.ejb;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MyProxySelector extends ProxySelector
{
    private ProxySelector _defaultProxySelector;

    public MyProxySelector() {

    }

    public MyProxySelector(ProxySelector defaultProxySelector){

        _defaultProxySelector = defaultProxySelector;

    }

    @Override
    public void connectFailed (URI uri, SocketAddress sa, IOException ioe )
    {
        // Failures are only logged, so the next select returns the same proxy again.
        ioe.printStackTrace();
    }

    @Override
    public List  select (URI uri)
    {
        System.out.println("La URI es: "+uri+" i el host es: "+uri.getHost()+" i el path es: "+uri.getPath());
        // Create a list to return
        List<Proxy> list = new ArrayList<Proxy>();

        // Hosts containing "psis" or "psa" go through the proxy; all others connect directly
        if ( uri != null && uri.getHost()!=null && (uri.getHost().indexOf("psis")>=0 || uri.getHost().indexOf("psa")>=0) )
        {
            //Si la conexion es http crea un HTTP Proxy, en otro caso un proxy SOCKS
            if(uri.getScheme().equals("http")){
                list.add( new Proxy(
		           Proxy.Type.HTTP,
		           new InetSocketAddress( "10.49.1.1", 8080 )));}else {
               // Any scheme other than "http", https included, gets a SOCKS proxy at the same
               // address and port.
               list.add( new Proxy(
                       Proxy.Type.SOCKS,
                       new InetSocketAddress( "10.49.1.1", 8080 )));
            }

        }else{
            // Returning at least one entry keeps the list non-empty, which ProxySelector callers
            // expect; NO_PROXY means connect directly.
            list.add(Proxy.NO_PROXY);
        }


        //Imprime cada uno de los proxy de la lista
        for (int i=0; i < list.size(); i++) {

                System.out.println(list.get(i).toString());

        }

        return (list);
    }
}
