package net.quamemex.middleware.server

/**
  * Facilitate the creation of different kind of Servers with same abstraction
  */
trait Server {
  /**
    * Stop the server and close all connection gracefully
    */
  def shutdown(): Unit
}
