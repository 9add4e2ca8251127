package com.syrinex.helpersJSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used for processing data received via JSON.
 * <p>
 * It holds the next data
 * <ul>
 *   <li> news  </li>
 *   <li> token </li>
 *   <li> points </li>
 *   <li> prices </li>
 *   <li> taxis </li>
 *   <li> message </li>
 * </ul>
 */
public class Data implements Serializable {


    /**
     * Holds The List of news.
     */
    private News[] news;

    /**
     * Holds the authenticate code for the user.
     */
    private String token;

    /**
     * Holds the points received.
     */
    private Points[] points;

    /**
     * Holds the prices received.
     */
    private Prices[] prices;

    /**
     * Holds the taxis received.
     */
    private Taxis[] taxis;

    /**
     * Holds the message received.
     */
    private String message;

    /**
     * Holds the areas received.
     */
    private Areas[] areas;

    /**
     * Holds parameter used in receving tutorial data.
     */
    private Tutorial[] tutorial;

    /**
     * Gets the list of news.
     *
     * @return The list of news.
     */
    public News[] getNews() { return news; }

    /**
     *Sets the list of news.
     *
     * @param news The list of news to set
     */
    public void setNews(News[] news) {
        this.news = news;
    }

    /**
     * Gets the token to authenticate the user.
     *
     * @return  The token to authenticate the user.
     */
    public String getToken() {
        return token;
    }

    /**
     * Sets the token of the user.
     *
     * @param token  The token to set to the user.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Gets an array of available points.
     *
     * @return  The array of points received.
     */
    public Points[] getPoints() {
        return points;
    }

    /**
     * Sets the array of available points.
     *
     * @param points  The array of points to set.
     */
    public void setPoints(Points[] points) {
        this.points = points;
    }

    /**
     * Gets an array of available prices.
     *
     * @return  The array of prices received.
     */
    public Prices[] getPrices() {
        return prices;
    }

    /**
     * Sets the array of available prices.
     *
     * @param prices  The array of available prices to set.
     */
    public void setPrices(Prices[] prices) {
        this.prices = prices;
    }

    /**
     * Gets the array od available taxis.
     *
     * @return The array of available taxis.
     */
    public Taxis[] getTaxis() {
        return taxis;
    }

    /**
     * Sets the array of available taxis.
     *
     * @param taxis  The array of available taxis to set.
     */
    public void setTaxis(Taxis[] taxis) {
        this.taxis = taxis;
    }

    /**
     * Gets the message.
     *
     * @return  The message to received.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the message to receive.
     *
     * @param message  The message to set.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Gets The array of available areas.
     *
     * @return The array of available areas.
     */
    public Areas[] getAreas() {
        return areas;
    }

    /**
     * Sets the array of available areas.
     *
     * @param areas  The array of available areas to set.
     */
    public void setAreas(Areas[] areas) {
        this.areas = areas;
    }

    /**
     * Gets the list of points.
     *
     * @return The list of points.
     */
    public List<Points> getPointsList() {
        // Builds a new list in array order on each call. Unlike getTutorialImagesList, this
        // requires points to be set: a null array throws NullPointerException. An empty array
        // gives an empty list.
        List<Points> listPoints = new ArrayList<Points>();

        for (int i = 0; i < points.length; i++) {
            listPoints.add(points[i]);
        }

        return listPoints;
    }

    /**
     * Gets the list of prices.
     *
     * @return The list of prices.
     */
    public List<Prices> getPricesList() {
        // Same contract as getPointsList: prices must be non-null, and an empty array gives an
        // empty list.
        List<Prices> listPrices = new ArrayList<Prices>();

        for (int i = 0; i < prices.length; i++) {
            listPrices.add(prices[i]);
        }

        return listPrices;
    }

    /**
     * Gets the list of taxis.
     *
     * @return The list of taxis.
     */
    public List<Taxis> getTaxisList() {
        // Same contract as getPointsList: taxis must be non-null, and the list is rebuilt on each
        // call.
        List<Taxis> listTaxis = new ArrayList<Taxis>();

        for (int i = 0; i < taxis.length; i++) {
            listTaxis.add(taxis[i]);
        }

        return listTaxis;
    }

    /**
     * Gets the list of areas.
     *
     * @return The list of areas.
     */
    public List<Areas> getAreasList() {
        // Same contract as getPointsList: areas must be non-null, and the list is rebuilt on each
        // call.
        List<Areas> listAreas = new ArrayList<Areas>();

        for (int i = 0; i < areas.length; i++) {
            listAreas.add(areas[i]);
        }

        return listAreas;
    }

    /**
     * Gets the list of news.
     *
     * @return The list of news.
     */
    public List<News> getNewsList() {
        // Same contract as getPointsList: news must be non-null, and the list is rebuilt on each
        // call.
        List<News> listnews = new ArrayList<News>();

        for (int i = 0; i < news.length; i++) {
            listnews.add(news[i]);
        }

        return listnews;
    }

    /**
     * Gets an array of the tutorial.
     *
     * @return The array of the tutorial.
     */
    public Tutorial[] getTutorial(){ return tutorial;}

    /**
     * Sets the tutorial to receive.
     *
     * @param tutorial The tutorial to set.
     */
    public void setTutorial(Tutorial[] tutorial){ this.tutorial = tutorial;}

    /**
     * Gets the list of tutorial images.
     *
     * @return The list of tutorial images.
     */
    public List<String> getTutorialImagesList(){
        List<String> l = new ArrayList<String>();

        // Tutorial data may be absent from the response, so a null array gives an empty list
        // rather than an exception. Each image URL is added as returned, in array order.
        if (tutorial != null) {
            for (int i = 0; i < tutorial.length; i++)
                l.add(tutorial[i].getImageURL());
        }
        return l;
    }
}
