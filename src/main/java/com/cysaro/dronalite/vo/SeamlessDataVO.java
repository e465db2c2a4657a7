package com.cysaro.dronalite.vo;

/** Proxy address and port of the seamless-data settings. */
public class SeamlessDataVO {
    private String proxyAddress;
    private String portNO;

    public String getProxyAddress() {
        return proxyAddress;
    }

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public String getPortNO() {
        return portNO;
    }

    public void setPortNO(String portNO) {
        this.portNO = portNO;
    }
}
